/*
 * Robolectric tests of cloud-facing bridge actions against the cloud Harness provides: the http
 * passthrough with its path and method limits, handling of a 401, browser sign-in with a request
 * and verifier, sign-out, the per-session offline cache, the connections guide PDF and pictures
 * served to the WebView. Each test starts its own activity, and most sign in before acting.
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
import static tech.solnelin.control.Harness.cloud;
import static tech.solnelin.control.Harness.request;
import static tech.solnelin.control.Harness.signIn;
import static tech.solnelin.control.Harness.start;
import static tech.solnelin.control.Harness.until;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Admin media on the app's asset host; the guide and picture addresses below are built from
     * it.
     */
    static final String MEDIA = "https://appassets.androidplatform.net/api/admin/";

    @Test public void httpAnswersWithTheReplyAndItsSessionAndRefusesOtherPaths() throws Exception {
        MainActivity a = start(); String token = signIn();
        JSONObject reply = call(a, "http", "{\"path\":\"/api/my/devices\"}").getJSONObject("value");
        assertEquals(200, reply.getInt("status"));
        assertEquals("STATION-KYIV-01", new JSONObject(reply.getString("body")).getJSONArray("devices").getJSONObject(0).getString("uid"));
        // The reply carries OfflineCache.fingerprint of the token, its SHA-256 in hex, never the
        // token itself.
        assertEquals(OfflineCache.fingerprint(token), reply.getString("session"));
        // A path with ".." and a PUT to /api/me are both refused with ok false.
        assertFalse(call(a, "http", "{\"path\":\"/api/../etc/keys\"}").getBoolean("ok"));
        assertFalse(call(a, "http", "{\"path\":\"/api/me\",\"method\":\"PUT\"}").getBoolean("ok"));
    }

    @Test public void anEnded401SessionIsClearedAndTheWidgetsAskToSignIn() throws Exception {
        MainActivity a = start(); Vault.put(app(), "token", "ended-token");
        // A placed widget lets the test read the text StationWidget.render draws after the 401.
        int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(StationWidget.class, R.layout.widget);
        Vault.put(app(), "auth_request", "pending-request");
        assertEquals(401, call(a, "http", "{\"path\":\"/api/me\"}").getJSONObject("value").getInt("status"));
        // A 401 removes only the token, as Vault.clearSession does, so the pending auth_request
        // set above survives.
        assertEquals("", Vault.get(app(), "token"));
        assertEquals("pending-request", Vault.get(app(), "auth_request"));
        TextView text = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(R.id.widget_text);
        // With the token empty, render shows the sign-in prompt instead of station data.
        assertTrue(text.getText().toString().startsWith("Увійдіть"));
    }

    @Test public void signInWithTheBrowserStoresTheApprovedToken() throws Exception {
        // A station chosen before sign-in; the last assertion expects it gone once the token is
        // stored.
        app().getSharedPreferences("station", 0).edit().putString("uid", "STATION-KYIV-01").commit();
        ActivityController<MainActivity> c = Harness.launch(new Intent(app(), MainActivity.class)); MainActivity a = c.get();
        assertTrue(call(a, "login", "{}").getBoolean("ok"));
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Uri browser = shadowOf(a).getNextStartedActivity().getData();
        assertTrue(browser.toString().startsWith("https://admin.control.example/mobile/authorize?request="));
        // Opening the authorize address on the cloud approves the request as a browser visit
        // would.
        new URL(cloud().base() + browser.getPath() + "?" + browser.getEncodedQuery()).openStream().close();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solnelin-preview://signed-in")));
        // The signed-in link makes the activity exchange the request for a token; idling in 300 ms
        // steps lets that background work finish.
        until(() -> { ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS); return !Vault.get(app(), "token").isEmpty(); });
        until(() -> HOME.equals(shadowOf(a.web).getLastLoadedUrl()));
        assertTrue(cloud().tokens.contains(Vault.get(app(), "token")));
        // The verifier is removed from the vault once it has been used.
        assertEquals("", Vault.get(app(), "auth_verifier"));
        assertFalse(app().getSharedPreferences("station", 0).contains("uid"));
    }

    @Test public void aWrongVerifierNeverGetsAToken() throws Exception {
        ActivityController<MainActivity> c = Harness.launch(new Intent(app(), MainActivity.class)); MainActivity a = c.get();
        call(a, "login", "{}");
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Uri browser = shadowOf(a).getNextStartedActivity().getData();
        new URL(cloud().base() + browser.getPath() + "?" + browser.getEncodedQuery()).openStream().close();
        // Appending "x" changes the length, so the stored verifier can never match the one tied to
        // the request and the exchange must fail.
        Vault.put(app(), "auth_verifier", Vault.get(app(), "auth_verifier").replace('A', 'B').replace('a', 'A') + "x");
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solnelin-preview://signed-in")));
        // The pending request is cleared even when the exchange fails, and a toast tells the user
        // the sign-in timed out.
        until(() -> { ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS); return Vault.get(app(), "auth_request").isEmpty(); });
        assertEquals("", Vault.get(app(), "token"));
        until(() -> "Час входу вийшов. Натисніть вхід ще раз.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void signOutAsksThenClearsTheVaultAndEndsTheToken() throws Exception {
        MainActivity a = start(); String token = signIn();
        Vault.put(app(), "local-access", "{}");
        assertTrue(call(a, "logout", "{}").getBoolean("ok"));
        // logout only opens a dialog: the token stays until its positive button is pressed.
        assertEquals(token, Vault.get(app(), "token"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", Vault.get(app(), "token"));
        // Vault.clear removes every key, so local-access goes along with the token.
        assertEquals("", Vault.get(app(), "local-access"));
        assertEquals(HOME, shadowOf(a.web).getLastLoadedUrl());
        // The cloud ends the token in the background; putting it back in the vault shows the cloud
        // now answers 401.
        until(() -> !cloud.tokens.contains(token));
        Vault.put(app(), "token", token);
        assertEquals(401, Cloud.call(app(), "/api/me", "GET", "").status);
    }

    @Test public void copiesAreKeptPerSessionAndCleared() throws Exception {
        MainActivity a = start(); String session = OfflineCache.fingerprint(signIn());
        // The cached body is itself a JSON string inside the params, hence the doubled escaping.
        String put = "{\"path\":\"/api/me\",\"body\":\"{\\\"name\\\":\\\"Оператор\\\"}\",\"session\":\"" + session + "\"}";
        assertTrue(call(a, "cache.put", put).getBoolean("ok"));
        JSONObject copy = call(a, "cache.get", "{\"path\":\"/api/me\"}").getJSONObject("value");
        assertEquals("{\"name\":\"Оператор\"}", copy.getString("body"));
        assertEquals(session, copy.getString("session"));
        // OfflineCache.put refuses a copy made under any fingerprint other than the current
        // session's.
        assertFalse(call(a, "cache.put", put.replace(session, OfflineCache.fingerprint("another"))).getBoolean("ok"));
        String next = OfflineCache.fingerprint(signIn());
        // Signing in again changed the current fingerprint, so the copy stored under the old one
        // reads as null.
        assertTrue(call(a, "cache.get", "{\"path\":\"/api/me\"}").isNull("value"));
        // A put under the new fingerprint succeeds, and cache.clear then leaves nothing to read.
        assertTrue(call(a, "cache.put", put.replace(session, next)).getBoolean("ok"));
        assertTrue(call(a, "cache.clear", "{}").getBoolean("ok"));
        assertTrue(call(a, "cache.get", "{\"path\":\"/api/me\"}").isNull("value"));
    }

    @Test public void theGuideOpensInAPdfViewerOrTellsWhyNot() throws Exception {
        MainActivity a = start();
        // openGuide answers ok at once; the outcome arrives later as a toast or a started
        // activity, and while signed out it is a failure toast with no activity.
        assertTrue(call(a, "openGuide", "{}").getBoolean("ok"));
        until(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не вдалося відкрити довідник"));
        assertNull(shadowOf(a).getNextStartedActivity());
        signIn();
        // Returning true takes the PDF navigation away from the WebView; the file is saved under
        // cache/guides and opened through the content provider with type application/pdf.
        assertTrue(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, request(MEDIA + "connections-guide.pdf")));
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals("content://tech.solnelin.control.updates/guides/SOLNELIN-connections.pdf", view.getDataString());
        // The cached file must match the cloud's guide in stubs/cloud byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/guide.pdf").toPath()),
            Files.readAllBytes(new File(a.getCacheDir(), "guides/SOLNELIN-connections.pdf").toPath()));
    }

    @Test public void picturesComeFromTheCloudUncachedAndOtherPathsAreBlocked() throws Exception {
        MainActivity a = start(); signIn();
        // A picture under connections-media comes back as image/png with Cache-Control no-store,
        // so the WebView keeps no copy of it.
        WebResourceResponse picture = shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, request(MEDIA + "connections-media/hybrid-wiring"));
        assertEquals(200, picture.getStatusCode());
        assertEquals("image/png", picture.getMimeType());
        assertEquals("no-store", picture.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/hybrid-wiring.png").toPath()), picture.getData().readAllBytes());
        // An admin path outside the guide and media ones is answered 403 here instead of being
        // loaded.
        assertEquals(403, shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, request(MEDIA + "connections")).getStatusCode());
    }
}
