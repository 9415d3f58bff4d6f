package tech.solnelin.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Station alerts from the cloud as notifications; a tap opens that station. */
final class LocalAlerts {
    static final String CHANNEL = "station-alerts";

    static SharedPreferences state(Context c) { return c.getSharedPreferences("alerts", Context.MODE_PRIVATE); }

    /** Turns alerts on; true when the app may post notifications. */
    static boolean enable(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel(CHANNEL, "Сповіщення станції", NotificationManager.IMPORTANCE_DEFAULT));
        state(c).edit().putBoolean("enabled", true).apply();
        return m.areNotificationsEnabled();
    }

    /** One notification for each alert newer than the last one shown. Failures stay quiet: it runs again in 30 s. */
    static void poll(Context c) {
        if (!state(c).getBoolean("enabled", false) || Vault.get(c, "token").isEmpty()) return;
        try {
            Cloud.Reply r = Cloud.call(c, "/api/mobile/alerts", "GET", "");
            if (r.status != 200) return;
            JSONArray alerts = new JSONObject(r.body).getJSONArray("alerts");
            NotificationManager m = c.getSystemService(NotificationManager.class);
            long last = state(c).getLong("last", 0), newest = last;
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = alerts.getJSONObject(i); long id = a.getLong("id");
                if (id <= last) continue;
                Intent open = new Intent(c, MainActivity.class).putExtra("energy_uid", a.optString("uid")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m.notify(CHANNEL, (int) id, new Notification.Builder(c, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(a.optString("title")).setContentText(a.optString("text")).setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(c, (int) id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
                newest = Math.max(newest, id);
            }
            state(c).edit().putLong("last", newest).apply();
        } catch (Exception ignored) {}
    }

    /**
     * An intent with a valid energy_uid selects that station, as selectStation does. The extra is
     * removed so a recreated activity keeps the station chosen since.
     */
    static void select(Context c, Intent i) {
        String uid = i == null ? null : i.getStringExtra("energy_uid");
        if (uid != null) i.removeExtra("energy_uid");
        if (uid == null || !uid.matches("[A-Za-z0-9_-]{6,64}")) return;
        c.getSharedPreferences("station", Context.MODE_PRIVATE).edit().putString("uid", uid).remove("snapshot").apply();
    }
}
