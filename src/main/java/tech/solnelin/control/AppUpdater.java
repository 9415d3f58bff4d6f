/*
 * Checks a release endpoint for a newer build of the running app, downloads the APK into
 * app-private storage, and hands it to the system installer only after checking its size, SHA-256,
 * package name, version code and signing certificate. A manual check runs the request on the
 * activity's io executor, then offers download on the UI thread; download streams and hashes the
 * file, then verifyPackage inspects it, then the file is stored in verified for resumeInstall. The
 * volatile flags stop overlapping work, and the "checked" timestamp in the "updates" preferences
 * is written on a good reply and removed when a download fails.
 */
package tech.solnelin.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Written on the io thread and read on the UI thread, hence volatile; check returns at once
     * while either is set, download while downloading is.
     */
    volatile boolean checking = false, downloading = false;
    /**
     * Set only after download and verifyPackage both pass; resumeInstall does nothing while it is
     * null.
     */
    File verified;
    final MainActivity activity;
    AppUpdater(MainActivity activity) { this.activity = activity; }

    long installedCode() throws Exception {
        PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // On P and later the long code is read; older releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    }

    void check(boolean manual) {
        if (checking || downloading) return;
        final long now = System.currentTimeMillis();
        // Automatic checks go to UpdateNotifications.poll on the executor and never set checking.
        if (!manual) { activity.io.execute(() -> UpdateNotifications.poll(activity)); return; }
        checking = true;
        activity.io.execute(() -> {
            try {
                Cloud.Reply rep = Cloud.call(activity, "/api/mobile/android/release", "GET", "");
                if (rep.status != 200) throw new IOException("Сервер оновлень тимчасово недоступний");
                JSONObject j = new JSONObject(rep.body);
                if (!activity.getPackageName().equals(j.getString("package_name"))) throw new IOException("Несумісний пакет оновлення");
                // Stored only after the reply parsed and its package name matched this app.
                activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("checked", now).apply();
                long current = installedCode();
                activity.runOnUiThread(() -> {
                    // No dialog is shown unless the activity is resumed and still alive.
                    if (!activity.resumed || activity.isFinishing() || activity.isDestroyed()) return;
                    long remote = j.optLong("version_code");
                    // Example: remote 41 and installed 41 gives the up-to-date toast and no
                    // dialog.
                    if (remote <= current) { if (manual) Toast.makeText(activity, "Установлена актуальна версія SOLNELIN", Toast.LENGTH_LONG).show(); return; }
                    // A reply without min_sdk is treated as needing API 26.
                    if (j.optInt("min_sdk", 26) > Build.VERSION.SDK_INT) { if (manual) message("Ця версія потребує новішого Android"); return; }
                    new AlertDialog.Builder(activity).setTitle("Доступне оновлення SOLNELIN").setMessage("Версія "
                        + j.optString("version") + "\n\n"
                        + j.optString("notes", "Удосконалення застосунку.") + "\n\nДані та вхід в акаунт збережуться. Android попросить підтвердити встановлення.")
                    .setNegativeButton("Пізніше", null).setPositiveButton("Завантажити", (d, x) -> download(j)).show();
                });
            } catch (Exception e) {
                // Any failure, including a non-200 status or a missing JSON key, shows the same
                // generic message.
                if (manual) activity.runOnUiThread(() ->
                    message("Не вдалося перевірити оновлення. Перевірте інтернет і спробуйте ще раз."));
            }
            finally { checking = false; }
        });
    }
    void message(String m) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the message is
        // dropped.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity).setTitle("Оновлення SOLNELIN").setMessage(m).setPositiveButton("Добре", null).show();
    }

    void download(JSONObject j) {
        // Set on the UI thread before the dialog, so a second tap is ignored.
        if (downloading) return; downloading = true;
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setPadding(30, 20, 30, 20);
        // Not cancelable, so the progress dialog stays until the task dismisses it.
        final AlertDialog d = new AlertDialog.Builder(activity).setTitle("Завантаження оновлення…").setView(bar).setCancelable(false).create();
        d.show();
        activity.io.execute(() -> {
            File out = null; HttpURLConnection c = null;
            try {
                long max = j.getLong("size_bytes"); String expected = j.getString("sha256");
                // The size must be 100000 to 100000000 bytes, the hash 64 lowercase hex digits,
                // and the download path exactly the fixed one.
                if (max < 100000 || max > 100000000 || !expected.matches("[a-f0-9]{64}")
                    || !"/api/mobile/android/download".equals(j.getString("download_url"))) throw new IOException("Некоректний опис оновлення");
                File folder = new File(activity.getFilesDir(), "updates"); if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException();
                // The bytes always come from the app's own download address (setting solnelin.download),
                // never from a URL in the reply.
                out = new File(folder, "pending.apk"); c = (HttpURLConnection)new URL(System.getProperty("solnelin.download", "https://downloads.example/api/mobile/android/download")).openConnection();
                // Redirects are not followed, so a 3xx reply is a non-200 code and the download
                // fails.
                c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false);
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                // A non-200 reply makes the stream null, which the next line turns into a failure.
                try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : null; FileOutputStream o = new FileOutputStream(out)) {
                    if (in == null) throw new IOException(); byte[] b = new byte[32768]; long got = 0; int n;
                    while ((n = in.read(b)) != -1) { got += n; if (got > max) throw new IOException(); o.write(b, 0, n); sha.update(b, 0, n);
                        // Example: 5000000 of 20000000 bytes gives 25; the product is a long, so
                        // it cannot overflow.
                        final int pct = (int)(got * 100 / max); activity.runOnUiThread(() -> bar.setProgress(pct)); }
                    // The byte count must equal the announced size exactly, and the hex digest
                    // must match.
                    if (got != max || !expected.equals(hex(sha.digest()))) throw new IOException("Файл пошкоджено");
                }
                // Throws SecurityException on any mismatch, which the catch below handles like a
                // download error.
                verifyPackage(out, j.getLong("version_code"));
                verified = out;
                activity.runOnUiThread(() -> { if (activity.isFinishing() || activity.isDestroyed()) return; d.dismiss();
                    // When the activity is in the background the prompt is skipped and the
                    // timestamp cleared, while verified stays set.
                    if (!activity.resumed) { activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().remove("checked").apply(); return; }
                    new AlertDialog.Builder(activity).setTitle("Оновлення завантажено")
                        .setMessage("Файл і підпис SOLNELIN перевірено. Встановити зараз?").setNegativeButton("Пізніше", null)
                        .setPositiveButton("Встановити", (dd, x) -> resumeInstall()).show(); });
            } catch (Exception e) {
                // Removes a partial or rejected file so it cannot be installed later.
                if (out != null) out.delete();
                activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().remove("checked").apply();
                activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) { d.dismiss(); message("Оновлення не завантажено або не пройшло перевірку. Застосунок залишився поточним. Перевірте інтернет і повторіть перевірку оновлень."); } });
            } finally { downloading = false; if (c != null) c.disconnect(); }
        });
    }
    /**
     * x & 255 maps the signed byte to 0..255, so byte -1 becomes "ff"; Locale.ROOT keeps the
     * digits ASCII.
     */
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }
    byte[][] certificates(PackageInfo p) {
        // On P and later the current signers come from signingInfo; older releases use the
        // signatures array.
        Signature[] list = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.signingInfo.getApkContentsSigners() : p.signatures;
        byte[][] out = new byte[list.length][];
        for (int i = 0; i < list.length; i++) out[i] = list[i].toByteArray();
        return out;
    }
    void verifyPackage(File file, long expected) throws Exception {
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager pm = activity.getPackageManager();
        PackageInfo apk = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        // Unparsable archives get code -1, and the check below rejects them.
        long code = apk == null ? -1 : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? apk.getLongVersionCode() : apk.versionCode);
        // Rejects a code that differs from the reply or is not above the installed one.
        if (apk == null || !activity.getPackageName().equals(apk.packageName) || code != expected
            || code <= installedCode()) throw new SecurityException();
        // Only a single signer that matches the installed app's certificate is accepted
        byte[][] downloaded = certificates(apk), current = certificates(installed);
        // isEqual compares the whole certificate byte arrays.
        if (downloaded.length != 1 || current.length != 1 || !MessageDigest.isEqual(downloaded[0], current[0]))
            throw new SecurityException();
    }
    void resumeInstall() {
        // Nothing happens if no file passed verification or it was since deleted.
        if (verified == null || !verified.isFile()) return;
        // Without install permission the user is sent to this package's unknown-sources settings,
        // with request code 60.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("Дозвіл Android на встановлення")
                .setMessage("Дозвольте SOLNELIN встановлювати завантажені оновлення. Після повернення Android відкриє підтвердження встановлення.")
                .setNegativeButton("Скасувати", null)
                .setPositiveButton("Налаштування", (x, y) -> activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), 60)).show();
            return;
        }
        // The content URI uses the authority package name plus ".updates", and the flag lets the
        // installer read it.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", verified);
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
        catch (Exception e) { message("Android не відкрив встановлення. Спробуйте оновлення ще раз."); }
    }
}
