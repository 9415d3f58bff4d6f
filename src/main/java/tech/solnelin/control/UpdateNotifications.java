/*
 * Checks the cloud's release endpoint at most once every six hours and posts one notification in
 * the "updates" channel; tapping it opens MainActivity with the open_updates extra. poll reads the
 * last check time from the "updates" prefs, asks Cloud, and writes the new time only after the
 * reply names this package, so a failed or non-200 reply or one for another package leaves the
 * next poll free to try again at once. An offer is shown only when its version code is above the
 * installed one and its min_sdk is met by this device.
 */
package tech.solnelin.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONObject;

/** The automatic update check: a notification when the cloud offers a newer release that this Android can install. */
final class UpdateNotifications {
    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms; the L suffix keeps the product a long.
     */
    static final long EVERY = 6 * 60 * 60 * 1000L;

    /**
     * Runs at most once in EVERY ("checked" in prefs "updates", which AppUpdater also writes and
     * removes). Failures stay quiet.
     */
    static void poll(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("updates", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // An unset "checked" reads as 0, so the first poll goes ahead; a clock set back below the
        // stored time gives a negative gap and skips until it passes again.
        if (now - prefs.getLong("checked", 0) < EVERY) return;
        try {
            Cloud.Reply r = Cloud.call(c, "/api/mobile/android/release", "GET", "");
            if (r.status != 200) return;
            JSONObject j = new JSONObject(r.body);
            if (!c.getPackageName().equals(j.getString("package_name"))) return;
            prefs.edit().putLong("checked", now).apply();
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode is only available from API 28; older systems use the int
            // versionCode. A missing version_code reads as 0 and never counts as newer.
            if (j.optLong("version_code") <= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode)) return;
            if (j.optInt("min_sdk", 26) > Build.VERSION.SDK_INT) return;
            NotificationManager m = c.getSystemService(NotificationManager.class);
            m.createNotificationChannel(new NotificationChannel("updates", "Оновлення застосунку", NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(c, MainActivity.class).putExtra("open_updates", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The fixed tag and id 1 make a later offer replace the earlier notification instead
            // of adding a second one.
            m.notify("updates", 1, new Notification.Builder(c, "updates").setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Доступне оновлення SOLNELIN").setContentText("Версія " + j.optString("version")).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        } catch (Exception ignored) {}
    }
}
