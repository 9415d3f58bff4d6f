/*
 * Checks what MainActivity does at start and where it meets Android: the URL it loads, the theme
 * colours of the system bars, how its WebViewClient routes links, what back does, and how the file
 * chooser and export pass data between the page and the system. Each test starts a fresh activity
 * through Harness.start. It drives the activity through Robolectric shadows of the WebView and the
 * activity, then reads back the last loaded URL, the last evaluated script or the next started
 * intent.
 */
package tech.solnelin.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.solnelin.control.Harness.HOME;
import static tech.solnelin.control.Harness.app;
import static tech.solnelin.control.Harness.call;
import static tech.solnelin.control.Harness.request;
import static tech.solnelin.control.Harness.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String HOST = "https://appassets.androidplatform.net";

    /**
     * The last URL the WebView was asked to load, as recorded by Robolectric's shadow.
     */
    static String loaded(MainActivity a) { return shadowOf(a.web).getLastLoadedUrl(); }

    /**
     * The WebViewClient answers the home URL itself as text/html, and the page holds
     * portalNavigate. With no stored station the bare home URL loads. Once the station preference
     * holds a uid, the next start adds it as device=, and the open_updates extra adds
     * section=updates instead.
     */
    @Test public void startOpensTheHomePageForTheStoredStationOrTheUpdates() throws Exception {
        MainActivity a = start();
        assertEquals(HOME, loaded(a));
        WebResourceResponse page = shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, request(HOME));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("function portalNavigate("));
        // The uid is read at start, so only the start that follows shows it.
        app().getSharedPreferences("station", 0).edit().putString("uid", "STATION-KYIV-01").commit();
        assertEquals(HOME + "?device=STATION-KYIV-01", loaded(start()));
        assertEquals(HOME + "?section=updates", loaded(Harness.launch(new Intent(app(), MainActivity.class).putExtra("open_updates", true)).get()));
    }

    /**
     * setAppTheme night recolours the current window's status bar and the WebView background at
     * once, from the default light rgb(245, 244, 236) to rgb(16, 16, 16). A new start reads the
     * stored theme: after night and then sepia, its navigation bar has the same dark colour.
     */
    @Test public void themeIsStoredAndColoursTheBarsFromTheNextStartOn() throws Exception {
        MainActivity a = start();
        assertEquals(Color.rgb(245, 244, 236), a.getWindow().getStatusBarColor());
        assertTrue(call(a, "setAppTheme", "{\"theme\":\"night\"}").getBoolean("ok"));
        assertEquals(Color.rgb(16, 16, 16), a.getWindow().getStatusBarColor());
        assertEquals(Color.rgb(16, 16, 16), shadowOf(a.web).getBackgroundColor());
        call(a, "setAppTheme", "{\"theme\":\"sepia\"}");
        assertEquals(Color.rgb(16, 16, 16), start().getWindow().getNavigationBarColor());
    }

    /**
     * The test walks each kind of link through the client. An app-host path for firmware loads the
     * assets page in the WebView and keeps its query (step=2). Other non-asset app-host paths,
     * such as /stations/list?page=2, open the same path and query on the admin site in another
     * app. Asset URLs return false and load normally. Other https links start ACTION_VIEW. Plain
     * http and intent: links return true and start nothing, which the final null proves, since the
     * https intent was already taken off the queue.
     */
    @Test public void linksOpenNativeRoutesAssetsOrHttpsInTheBrowserAndNothingElse() throws Exception {
        MainActivity a = start(); WebViewClient client = shadowOf(a.web).getWebViewClient(); ShadowActivity shadow = shadowOf(a);
        assertTrue(client.shouldOverrideUrlLoading(a.web, request(HOST + "/firmware?step=2")));
        assertEquals(HOST + "/assets/firmware.html?step=2", loaded(a));
        assertFalse(client.shouldOverrideUrlLoading(a.web, request(HOST + "/assets/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(a.web, request(HOST + "/stations/list?page=2")));
        assertEquals("https://admin.control.example/stations/list?page=2", shadow.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://solnelin.example/help")));
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("http://solnelin.example/help")));
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("intent://scan#Intent;end")));
        assertNull(shadow.getNextStartedActivity());
    }

    /**
     * With nothing open, back evaluates one script that handles an open dialog, the open menu,
     * navigation to the overview and __nativeMinimize. On the firmware page with history, back
     * calls the WebView's goBack instead.
     */
    @Test public void backClosesThePageLayersOrGoesBackOnTheFirmwarePage() throws Exception {
        MainActivity a = start();
        a.getOnBackPressedDispatcher().onBackPressed(); ShadowLooper.idleMainLooper();
        String js = shadowOf(a.web).getLastEvaluatedJavascript();
        assertTrue(js.contains("dialog[open]") && js.contains("portal-menu-open") && js.contains("portalNavigate('overview')") && js.contains("__nativeMinimize"));
        a.web.loadUrl(HOST + "/assets/firmware.html"); shadowOf(a.web).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        // minimize is also a bridge action the page can call, and it answers ok.
        assertTrue(call(a, "minimize", "{}").getBoolean("ok"));
    }

    /**
     * The chooser's intent is started for result with request code 61. The result that comes back
     * must reach the page's ValueCallback as an array of Uri.
     */
    @Test public void fileChooserHandsTheChosenFileToThePage() throws Exception {
        MainActivity a = start(); Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = v -> chosen[0] = v;
        assertTrue(shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, page, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(61, picker.requestCode);
        Uri file = Uri.parse("content://documents/controller-1.5.0.bin");
        // The phone's WebView reads the chooser's answer; Robolectric has none, so this plays its part.
        ClassLoader loader = getClass().getClassLoader(); Class<?> factory = Class.forName("android.webkit.WebViewFactory");
        // Each call on these statics gets the result code and the intent. RESULT_OK gives the
        // intent's one data Uri; any other code gives null.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider$Statics")},
            (p, m, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // Every method of this provider proxy returns the statics above, so any lookup of the
        // statics through the provider lands there.
        ReflectionHelpers.setStaticField(factory, "sProviderInstance", Proxy.newProxyInstance(loader,
            new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider")}, (p, m, args) -> statics));
        // sProviderInstance is a static field, so finally resets it to null and later tests never
        // meet this proxy.
        try { shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file)); }
        finally { ReflectionHelpers.setStaticField(factory, "sProviderInstance", null); }
        // The page's callback received exactly the chosen document.
        assertArrayEquals(new Uri[]{file}, chosen[0]);
    }

    /**
     * A blob: URL exists only inside the page, so the download listener hands it back to the
     * page's __exportBlob instead of fetching it.
     */
    @Test public void exportGoesFromTheBlobLinkToTheChosenDocument() throws Exception {
        MainActivity a = start();
        shadowOf(a.web).getDownloadListener().onDownloadStart("blob:" + HOST + "/5f1c", "agent", "", "text/csv", 12);
        ShadowLooper.idleMainLooper();
        assertEquals("window.__exportBlob(" + JSONObject.quote("blob:" + HOST + "/5f1c") + ")", shadowOf(a.web).getLastEvaluatedJavascript());
        // saveFile opens a create-document picker. Spaces in the name become underscores ("station
        // report.json" to "station_report.json"), and a .json name gets the application/json type.
        assertTrue(call(a, "saveFile", "{\"name\":\"station report.json\",\"text\":\"{}\"}").getBoolean("ok"));
        Intent json = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("station_report.json", json.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/json", json.getType());
        // A .txt name is not kept for this comma-separated text: the picker's title becomes the
        // history CSV name.
        call(a, "saveFile", "{\"name\":\"notes.txt\",\"text\":\"Заряд,82\"}");
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("solnelin-history.csv", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Robolectric connects this stream to the document URI, so the text the activity writes
        // once the picker returns OK can be read back and compared in UTF-8.
        Uri doc = Uri.parse("content://documents/solnelin-history.csv"); ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(doc, out);
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals("Заряд,82", out.toString("UTF-8"));
        // A text of 2,000,001 characters is refused with ok false.
        assertFalse(call(a, "saveFile", "{\"text\":\"" + "x".repeat(2000001) + "\"}").getBoolean("ok"));
    }
}
