package tech.solnelin.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import cloud.CloudStandIn;

/** Starts the cloud stand-in once for the test JVM and the app as a user does, and calls the bridge as the page does. */
final class Harness {
    static final String HOME = "https://appassets.androidplatform.net/assets/index.html";
    static CloudStandIn cloud;
    static File release;
    static int calls;

    static CloudStandIn cloud() throws Exception {
        if (cloud == null) {
            release = File.createTempFile("release", ".apk");
            cloud = new CloudStandIn(0, new File("stubs/cloud"), release);
            System.setProperty("solnelin.cloud", cloud.base());
            System.setProperty("solnelin.download", cloud.base() + "/api/mobile/android/download");
        }
        return cloud;
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A token that the stand-in accepts, stored as the app's session. */
    static String signIn() throws Exception {
        String token = "token" + System.nanoTime();
        cloud().tokens.add(token);
        Vault.put(app(), "token", token);
        return token;
    }

    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        cloud();
        // FileProvider keeps its roots in a static cache, but each test's app has folders of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start() throws Exception { return launch(new Intent(app(), MainActivity.class)).get(); }

    /** invoke(id, action, json) as the page calls it; the result that the app hands to window.__nativeResult. */
    static JSONObject call(MainActivity a, String action, String params) throws Exception { return await(a, send(a, action, params)); }

    static String send(MainActivity a, String action, String params) {
        String id = "harness0:" + (++calls);
        ((MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("SolnelinNative")).invoke(id, action, params);
        return id;
    }

    static JSONObject await(MainActivity a, String id) throws Exception {
        String prefix = "window.__nativeResult(" + JSONObject.quote(id) + ",", js[] = new String[1];
        until(() -> (js[0] = shadowOf(a.web).getLastEvaluatedJavascript()) != null && js[0].startsWith(prefix));
        return new JSONObject(js[0].substring(prefix.length(), js[0].length() - 1));
    }

    /** Runs the main looper until done holds, for 15 s at most. */
    static void until(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
