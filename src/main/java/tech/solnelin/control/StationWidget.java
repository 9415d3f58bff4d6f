package tech.solnelin.control;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The station overview widget (medium). The other kinds extend it with only a class name of their
 * own; each draws what its index in TYPES shows.
 */
public class StationWidget extends AppWidgetProvider {
    /** In the order of pinWidget's titles. */
    static final Class<?>[] TYPES = {StationWidget.class, CompactWidget.class, SunWidget.class, AutonomyWidget.class, DetailedWidget.class};
    static final String REFRESH = "tech.solnelin.control.REFRESH_WIDGETS";
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static SharedPreferences station(Context c) { return c.getSharedPreferences("station", Context.MODE_PRIVATE); }

    static int[] placed(Context c, Class<?> type) {
        return AppWidgetManager.getInstance(c.getApplicationContext()).getAppWidgetIds(new ComponentName(c, type));
    }

    /** Draws every placed widget of every kind from what is stored; no network. */
    static void render(Context c) {
        AppWidgetManager manager = AppWidgetManager.getInstance(c.getApplicationContext());
        JSONObject s = null;
        boolean signedOut = Vault.get(c, "token").isEmpty();
        try { s = new JSONObject(station(c).getString("snapshot", "")); } catch (Exception ignored) {}
        for (int kind = 0; kind < TYPES.length; kind++) {
            int[] ids = placed(c, TYPES[kind]);
            if (ids.length == 0) continue;
            RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget);
            String title = "SOLNELIN", text;
            if (signedOut) text = "Увійдіть у застосунок SOLNELIN";
            else if (s == null) text = "Очікуємо дані станції…";
            else {
                title = s.optString("name");
                String battery = "Заряд " + s.optInt("battery_percent") + "%", sun = "Сонце " + s.optInt("solar_watts") + " Вт",
                    autonomy = "Автономність " + s.optString("autonomy_hours") + " год";
                text = kind == 0 ? battery + "\n" + sun : kind == 1 ? battery : kind == 2 ? sun : kind == 3 ? autonomy
                    : battery + "\n" + sun + "\nНавантаження " + s.optInt("load_watts") + " Вт\n" + autonomy + "\nОновлено " + s.optString("updated_at");
            }
            views.setTextViewText(R.id.widget_title, title);
            views.setTextViewText(R.id.widget_text, text);
            manager.updateAppWidget(ids, views);
        }
    }

    /** In the background: fetches the selected station, keeps it as the snapshot and renders. */
    static void refresh(Context context) {
        Context c = context.getApplicationContext();
        worker.execute(() -> {
            String uid = station(c).getString("uid", "");
            if (uid.isEmpty() || Vault.get(c, "token").isEmpty()) return;
            try {
                Cloud.Reply r = Cloud.call(c, "/api/my/portal/device/" + uid, "GET", "");
                if (r.status == 200) keep(c, uid, new JSONObject(r.body));
            } catch (Exception ignored) {}
        });
    }

    /** Stores the station as the snapshot while it is still the selected one, then renders. */
    static void keep(Context c, String uid, JSONObject s) {
        synchronized (Vault.class) {
            if (!uid.equals(station(c).getString("uid", "")) || !uid.equals(s.optString("uid"))) return;
            station(c).edit().putString("snapshot", s.toString()).commit();
        }
        render(c);
    }

    /** A page reply of /api/my/devices or /api/my/portal/device/<uid>: the selected station in it becomes the snapshot. */
    static void captureResponse(Context c, String body) {
        try {
            String uid = station(c).getString("uid", "");
            JSONObject j = new JSONObject(body);
            JSONArray list = j.optJSONArray("devices");
            if (list == null) keep(c, uid, j);
            else for (int i = 0; i < list.length(); i++) if (uid.equals(list.getJSONObject(i).optString("uid"))) keep(c, uid, list.getJSONObject(i));
        } catch (Exception ignored) {}
    }

    /** An inexact repeating refresh while any widget is placed; cancelled once none is. */
    static void schedule(Context c) {
        AlarmManager alarms = c.getSystemService(AlarmManager.class);
        PendingIntent tick = PendingIntent.getBroadcast(c, 0, new Intent(c, StationWidget.class).setAction(REFRESH), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        boolean any = false;
        for (Class<?> type : TYPES) any |= placed(c, type).length > 0;
        if (any) alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, tick);
        else alarms.cancel(tick);
    }

    @Override public void onReceive(Context c, Intent intent) {
        if (REFRESH.equals(intent.getAction())) refresh(c); else super.onReceive(c, intent);
    }

    @Override public void onUpdate(Context c, AppWidgetManager manager, int[] ids) { render(c); refresh(c); schedule(c); }

    @Override public void onDisabled(Context c) { schedule(c); }
}
