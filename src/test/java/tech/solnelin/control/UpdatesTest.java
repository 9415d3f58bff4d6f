/*
 * Drives the app's update flow against the release served by the cloud server in CloudStandIn. It
 * covers the automatic check on resume, the dialogs that offer, download and ask for install
 * permission, and the refusal of a file whose hash or signer doesn't match. withRelease writes the
 * bytes the server will hash and serve. It also tells Robolectric's package manager which signer
 * the installed app and the downloaded pending.apk have, so the app compares two real values.
 * Tests wait for dialogs by title and press their positive buttons in order.
 */
package tech.solnelin.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.solnelin.control.Harness.HOME;
import static tech.solnelin.control.Harness.app;
import static tech.solnelin.control.Harness.call;
import static tech.solnelin.control.Harness.cloud;
import static tech.solnelin.control.Harness.until;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The notifications the app posted on the updates channel, which are the update offers.
     */
    static List<Notification> offers() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
            .filter(n -> "updates".equals(n.getChannelId())).collect(Collectors.toList());
    }

    /**
     * A made-up signature whose bytes differ only by key, so equal keys mean the same signer.
     */
    static SigningInfo signer(int key) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(new byte[]{48, (byte) key, 7, 1})});
        return info;
    }

    /** The app with a release file of the stand-in, and what the phone reads of the downloaded archive. */
    static MainActivity withRelease(byte[] file, int archiveSigner) throws Exception {
        cloud(); Files.write(Harness.release.toPath(), file);
        MainActivity a = Harness.start();
        PackageManager pm = a.getPackageManager();
        // The installed app always has signer 1. The archive's signer is the parameter, so 1
        // matches and any other value does not.
        shadowOf(pm).getInternalMutablePackageInfo(a.getPackageName()).signingInfo = signer(1);
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.getPackageName(); archive.setLongVersionCode(2); archive.signingInfo = signer(archiveSigner);
        // Package info is registered for files/updates/pending.apk, where the app keeps a
        // download, before any download exists.
        shadowOf(pm).setPackageArchiveInfo(new File(a.getFilesDir(), "updates/pending.apk").getAbsolutePath(), archive);
        return a;
    }

    static AlertDialog dialog(String title) throws Exception {
        // Shadow dialogs stay recorded, so the wait matches the newest dialog by exact title and
        // an older dialog can't satisfy it.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper(); }

    /**
     * 120000 random bytes from a fixed seed: the same seed gives the same file, and another seed
     * gives another hash.
     */
    static byte[] bytes(int seed) { byte[] b = new byte[120000]; new Random(seed).nextBytes(b); return b; }

    /**
     * With version_code 1, the same code updateInfo reports for the app, the first check stores
     * checked and offers nothing. Raising the code to 2 and resuming still offers nothing while
     * checked is stored. After checked is cleared, a release needing min_sdk 99 is also not
     * offered. With min_sdk 26 the one offer appears, and its tap opens the updates section.
     */
    @Test public void theAutomaticCheckOffersOnlyANewerRelease() throws Exception {
        JSONObject release = cloud().data.getJSONObject("release");
        release.put("version_code", 1);
        // release is the shared server's live JSON, so finally puts back version_code 2 and
        // min_sdk 26 for the other tests.
        try {
            ActivityController<MainActivity> c = Harness.launch(new Intent(app(), MainActivity.class));
            JSONObject info = call(c.get(), "updateInfo", "{}").getJSONObject("value");
            assertEquals("0.1", info.getString("version")); assertEquals(1, info.getLong("version_code"));
            until(() -> app().getSharedPreferences("updates", 0).contains("checked"));
            assertTrue(offers().isEmpty());
            release.put("version_code", 2);
            c.pause().resume();
            // The sleep gives any background check time to post before the test asserts that
            // nothing came.
            ShadowLooper.idleMainLooper(); Thread.sleep(300);
            assertTrue(offers().isEmpty());
            release.put("min_sdk", 99);
            app().getSharedPreferences("updates", 0).edit().remove("checked").commit();
            c.pause().resume();
            until(() -> app().getSharedPreferences("updates", 0).contains("checked")); Thread.sleep(300);
            assertTrue(offers().isEmpty());
            release.put("min_sdk", 26);
            app().getSharedPreferences("updates", 0).edit().remove("checked").commit();
            c.pause().resume();
            until(() -> offers().size() == 1);
            // Delivers the notification's saved intent to the running activity as a new intent.
            c.newIntent(shadowOf(offers().get(0).contentIntent).getSavedIntent());
            assertEquals(HOME + "?section=updates", shadowOf(c.get().web).getLastLoadedUrl());
        } finally { release.put("version_code", 2).put("min_sdk", 26); }
    }

    /**
     * The three dialogs come in order: the offer, "downloaded", and Android's install permission.
     * The last opens the unknown-sources settings for result. Once installs are allowed, the
     * result -1 (RESULT_OK) makes the app start the installer on the FileProvider URI of
     * pending.apk.
     */
    @Test public void aVerifiedDownloadGoesToTheInstallerAfterThePermission() throws Exception {
        MainActivity a = withRelease(bytes(1), 1);
        call(a, "checkUpdates", "{}");
        press(dialog("Доступне оновлення SOLNELIN"));
        press(dialog("Оновлення завантажено"));
        press(dialog("Дозвіл Android на встановлення"));
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(a).receiveResult(settings.intent, -1, null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://tech.solnelin.control.updates/updates/pending.apk", install.getDataString());
    }

    /**
     * The served file changes after the offer, so its hash no longer matches what the offer read,
     * and the archive's signer 2 also differs from the app's. The download is refused, pending.apk
     * is deleted, and checked is cleared. The second round offers the new file with its new hash,
     * which leaves the signer as the cause, and that download is refused and removed as well.
     */
    @Test public void aChangedFileOrAnotherSignerIsRefusedAndRemoved() throws Exception {
        MainActivity a = withRelease(bytes(1), 2);
        File pending = new File(a.getFilesDir(), "updates/pending.apk");
        call(a, "checkUpdates", "{}");
        AlertDialog offer = dialog("Доступне оновлення SOLNELIN");
        Files.write(Harness.release.toPath(), bytes(2));
        press(offer);
        assertTrue(shadowOf(dialog("Оновлення SOLNELIN")).getMessage().toString().startsWith("Оновлення не завантажено"));
        assertFalse(pending.exists());
        assertFalse(app().getSharedPreferences("updates", 0).contains("checked"));
        call(a, "checkUpdates", "{}");
        press(dialog("Доступне оновлення SOLNELIN"));
        assertTrue(shadowOf(dialog("Оновлення SOLNELIN")).getMessage().toString().startsWith("Оновлення не завантажено"));
        assertFalse(pending.exists());
    }
}
