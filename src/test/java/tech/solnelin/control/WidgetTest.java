/*
 * Checks the home screen widgets: which station they show, and how they get its data, either from
 * the cloud server or from a reply the page fetched. It also covers the chooser that pins one kind
 * of widget, and what a widget says when no one is signed in. Widgets are created through
 * Robolectric's ShadowAppWidgetManager, and their views are read back as title|text.
 */
package tech.solnelin.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.solnelin.control.Harness.app;
import static tech.solnelin.control.Harness.call;
import static tech.solnelin.control.Harness.signIn;
import static tech.solnelin.control.Harness.start;
import static tech.solnelin.control.Harness.until;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app())); }

    /**
     * Joins the title and text with |, so one string compares both.
     */
    static String shown(int widget) {
        return ((TextView) widgets().getViewFor(widget).findViewById(R.id.widget_title)).getText() + "|"
            + ((TextView) widgets().getViewFor(widget).findViewById(R.id.widget_text)).getText();
    }

    /**
     * Before any data, the widget shows a waiting text. selectStation stores the uid and fetches
     * that station. The detailed kind then lists charge, sun, load, autonomy and update time, and
     * the sun kind shows only the sun line. A uid containing a space is refused, and the stored
     * uid stays.
     */
    @Test public void theSelectedStationIsFetchedAndShownOnEachKind() throws Exception {
        MainActivity a = start(); signIn();
        int full = widgets().createWidget(DetailedWidget.class, R.layout.widget), sun = widgets().createWidget(SunWidget.class, R.layout.widget);
        assertEquals("SOLNELIN|Очікуємо дані станції…", shown(full));
        assertTrue(call(a, "selectStation", "{\"uid\":\"STATION-LVIV-02\"}").getBoolean("ok"));
        until(() -> shown(full).startsWith("Майстерня у Львові|"));
        assertEquals("Майстерня у Львові|Заряд 37%\nСонце 220 Вт\nНавантаження 910 Вт\nАвтономність 3 год\nОновлено 2026-12-16T09:55:00Z", shown(full));
        assertEquals("Майстерня у Львові|Сонце 220 Вт", shown(sun));
        assertFalse(call(a, "selectStation", "{\"uid\":\"LVIV 02\"}").getBoolean("ok"));
        assertEquals("STATION-LVIV-02", app().getSharedPreferences("station", 0).getString("uid", ""));
    }

    /**
     * The snapshot is removed first, so the one found after the page's http call for
     * /api/my/devices can only come from the app capturing that reply. The compact kind then shows
     * the charge, and the station kind shows charge and sun.
     */
    @Test public void aPageReplyOfTheStationsIsCapturedForTheWidget() throws Exception {
        MainActivity a = start(); signIn();
        app().getSharedPreferences("station", 0).edit().putString("uid", "STATION-KYIV-01").commit();
        int charge = widgets().createWidget(CompactWidget.class, R.layout.widget), overview = widgets().createWidget(StationWidget.class, R.layout.widget);
        app().getSharedPreferences("station", 0).edit().remove("snapshot").commit();
        call(a, "http", "{\"path\":\"/api/my/devices\"}");
        assertTrue(app().getSharedPreferences("station", 0).getString("snapshot", "").contains("\"battery_percent\":82"));
        assertEquals("Дім у Києві|Заряд 82%", shown(charge));
        assertEquals("Дім у Києві|Заряд 82%\nСонце 1450 Вт", shown(overview));
    }

    /**
     * With pinning supported, pinWidget shows a chooser with five items, and choosing item 3 pins
     * exactly one AutonomyWidget.
     */
    @Test public void pinWidgetOffersTheFiveKindsAndPinsTheChosenOne() throws Exception {
        MainActivity a = start();
        ShadowAppWidgetManager manager = shadowOf(a.getSystemService(AppWidgetManager.class));
        manager.setRequestPinAppWidgetSupported(true);
        call(a, "pinWidget", "{}");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, shadowOf(chooser).getItems().length);
        shadowOf(chooser).clickOnItem(3);
        assertEquals(1, a.getSystemService(AppWidgetManager.class).getAppWidgetIds(new ComponentName(a, AutonomyWidget.class)).length);
    }

    /**
     * Without a session the widget asks the user to sign in, and exactly one alarm is scheduled.
     */
    @Test public void signedOutWidgetsAskToSignIn() throws Exception {
        int widget = widgets().createWidget(StationWidget.class, R.layout.widget);
        assertEquals("SOLNELIN|Увійдіть у застосунок SOLNELIN", shown(widget));
        assertEquals(1, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
