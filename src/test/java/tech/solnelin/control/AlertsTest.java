/*
 * Robolectric tests of station alerts: enabling them through the page bridge, which asks for
 * POST_NOTIFICATIONS with request code 41, an alert posted only once across polls, and the tap
 * intent that selects its station a single time. A second test feeds an energy_uid that fails the
 * pattern and checks that nothing is selected.
 */
package tech.solnelin.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.solnelin.control.Harness.HOME;
import static tech.solnelin.control.Harness.app;
import static tech.solnelin.control.Harness.call;
import static tech.solnelin.control.Harness.signIn;
import static tech.solnelin.control.Harness.until;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Only the alerts channel counts, so an update notification posted meanwhile cannot change the
     * sizes checked below.
     */
    static List<Notification> alerts() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
            .filter(n -> LocalAlerts.CHANNEL.equals(n.getChannelId())).collect(Collectors.toList());
    }

    @Test public void enabledAlertsArePostedOnceAndATapOpensThatStation() throws Exception {
        ActivityController<MainActivity> c = Harness.launch(new Intent(app(), MainActivity.class)); MainActivity a = c.get(); signIn();
        String id = Harness.send(a, "enableNotifications", "{}");
        assertEquals(41, shadowOf(a).getLastRequestedPermission().requestCode);
        // Before the grant, a direct call answers ok false; the first request stays pending until
        // the permission result arrives.
        assertFalse(call(a, "enableNotifications", "{}").getBoolean("ok"));
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(41, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertTrue(Harness.await(a, id).getJSONObject("value").getBoolean("granted"));

        // Idling 30 s lets the periodic poll run, which posts the cloud's alert.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        until(() -> alerts().size() == 1);
        Notification alert = alerts().get(0);
        assertEquals("Низький заряд", alert.extras.getString(Notification.EXTRA_TITLE));
        app().getSystemService(NotificationManager.class).cancelAll();
        // After cancelAll a fresh poll posts nothing: "last" already holds that alert's id, so the
        // id <= last check skips it.
        LocalAlerts.poll(a);
        assertTrue(alerts().isEmpty());

        // The saved tap intent loads STATION-LVIV-02 and LocalAlerts.select has removed the old
        // snapshot, so no widget shows the previous station.
        c.newIntent(shadowOf(alert.contentIntent).getSavedIntent());
        assertEquals(HOME + "?device=STATION-LVIV-02", shadowOf(a.web).getLastLoadedUrl());
        assertEquals("", app().getSharedPreferences("station", 0).getString("snapshot", ""));
        // Launched anew with that intent, then switched to KYIV and recreated, the activity stays
        // on KYIV because select removed energy_uid from the intent on first read.
        c = Harness.launch(shadowOf(alert.contentIntent).getSavedIntent());
        call(c.get(), "selectStation", "{\"uid\":\"STATION-KYIV-01\"}");
        assertEquals(HOME + "?device=STATION-KYIV-01", shadowOf(c.recreate().get().web).getLastLoadedUrl());
    }

    @Test public void anAlertIntentWithABadUidSelectsNothing() throws Exception {
        // "../x" has dots, a slash and only four characters, so it fails [A-Za-z0-9_-]{6,64} and
        // no uid is written.
        Harness.launch(new Intent(app(), MainActivity.class).putExtra("energy_uid", "../x"));
        assertFalse(app().getSharedPreferences("station", 0).contains("uid"));
    }
}
