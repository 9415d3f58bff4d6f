/*
 * Hosts one WebView that shows the bundled web app from packaged assets and gives page script a
 * native bridge. The page calls actions by id and gets results back through window.__nativeResult.
 * Requests for asset paths go through the asset loader and allowed media paths through the cloud
 * client; every other request is blocked. Navigations to sign-in, logout, routed pages or outside
 * https links are taken over by native code. Google sign-in runs as a browser-based PKCE flow
 * whose pending values live in Vault and are polled while the activity is resumed; authEpoch,
 * guarded by authLock, lets background work see that a later sign-in, sign-out or destroy has
 * replaced it. Network and storage work runs on a four-thread pool, and replies reach the page
 * through evaluate, which switches to the UI thread.
 */
package tech.solnelin.control;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends ComponentActivity {
    WebView web;
    BleLink ble;
    AppUpdater updater;
    /**
     * Holds the bridge id that is waiting on notification permission request 41. Only one can wait
     * at a time: enableNotifications rejects a second request while this is set.
     */
    String notificationRequestId = null;
    // authEpoch is bumped whenever a sign-in flow is superseded, so stale background work can detect it
    final Object authLock = new Object(); volatile long authEpoch = 0; boolean authStarting=false;
    /**
     * Bridge actions, sign-in and polling share these four threads, so replies can arrive in a
     * different order from the requests.
     */
    final ExecutorService io = Executors.newFixedThreadPool(4);
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Controls the alert refresh loop and the sign-in polling loop. onResume sets it and onPause
     * clears it.
     */
    volatile boolean resumed = false;
    /**
     * pollingAuth keeps at most one sign-in poll running at a time. exportText holds the text from
     * saveFile until the document picker returns with request 50, and is cleared afterwards.
     */
    volatile boolean pollingAuth=false; String exportText="";
    /**
     * The file-chooser callback that is still pending. It must get exactly one onReceiveValue,
     * with null meaning cancel.
     */
    ValueCallback<Uri[]> fileCallback=null;
    /**
     * Posts itself again every 30 s on the main thread. The poll runs on io. The loop ends when it
     * runs while paused, because it returns before posting again.
     */
    final Runnable alertRefresh = new Runnable() {
        @Override public void run() {
            if(!resumed) return;
            io.execute(() -> LocalAlerts.poll(MainActivity.this));
            handler.postDelayed(this, 30000);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LocalAlerts.select(this, getIntent());
        int appBackground = appBackground();
        getWindow().setStatusBarColor(appBackground);
        getWindow().setNavigationBarColor(appBackground);
        // Dark status and navigation icons are used only when the background equals the day colour
        // that appBackground returns.
        applySystemBars(appBackground == Color.rgb(245, 244, 236));
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(appBackground); root.setOrientation(LinearLayout.VERTICAL);
        // From API 30 the window draws edge to edge, and the root is padded by the system bar and
        // cutout insets so the WebView stays clear of them. Older versions use fitsSystemWindows
        // instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){getWindow().setDecorFitsSystemWindows(false);root.setOnApplyWindowInsetsListener((v,i)->{Insets x=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());v.setPadding(x.left,x.top,x.right,x.bottom);return i;});}else root.setFitsSystemWindows(true);
        web = new WebView(this); web.setBackgroundColor(appBackground);
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
        // This callback consumes every back press, so back never finishes the activity directly.
        // handleBack decides what happens.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){MainActivity.this.handleBack();}});
        ble = new BleLink(this); updater=new AppUpdater(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // The WebView gets no file or content access. Local pages come only from the asset loader
        // on the appassets host.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true);
        s.setUserAgentString(s.getUserAgentString() + " SOLNELINAndroid/0.1");
        // Cookies are refused, so the page reaches the server only through the http bridge action.
        CookieManager.getInstance().setAcceptCookie(false);
        // Any page loaded in this WebView can call the bridge. invoke checks the id before
        // anything else.
        web.addJavascriptInterface(new Bridge(), "SolnelinNative");
        // Only /assets/ is mapped. For other paths the loader returns null, and those requests get
        // the 403 below.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient(){
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
                // media paths are fetched through the cloud client instead of the asset loader
                if("appassets.androidplatform.net".equals(r.getUrl().getHost())&&Cloud.mediaAllowed(r.getUrl().getPath())){
                    // The reason phrase is "OK" only for status 200, and no-store keeps the
                    // WebView from caching media. Any exception is turned into an empty 503.
                    try{Cloud.Media m=Cloud.media(MainActivity.this,r.getUrl().getPath());return new WebResourceResponse(m.mime,null,m.status,m.status==200?"OK":"Unavailable",Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(m.bytes));}catch(Exception e){return new WebResourceResponse("text/plain","UTF-8",503,"Unavailable",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}
                }
                WebResourceResponse x = loader.shouldInterceptRequest(r.getUrl());
                // A request the loader cannot serve, including one to any other host, gets an
                // empty 403, so the page cannot fetch remote resources directly.
                return x != null ? x : new WebResourceResponse("text/plain","UTF-8",403,"Blocked",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));
            }
            // The checks run in a fixed order. Sign-in and logout paths are matched first, on any
            // host. Then come routes that map to a local asset, then asset pages, which load
            // normally. Remaining in-app paths are rewritten to the admin site with their query
            // kept, so an in-app "/docs?x=1" opens the same path and query there. Only https links
            // are handed to another app, and returning true cancels every other navigation, so a
            // mailto: link does nothing.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
                Uri u = r.getUrl(); String p = u.getPath()==null?"":u.getPath();
                if(p.equals("/auth/google")){beginSignIn();return true;}
                if(p.equals("/logout")){signOut();return true;}
                String local = NativeRoutes.assetFor(u.toString());
                if(local!=null){web.loadUrl(local);return true;}
                if("appassets.androidplatform.net".equals(u.getHost()) && p.startsWith("/assets/"))return false;
                if("appassets.androidplatform.net".equals(u.getHost())){
                    if(p.equals("/api/admin/connections-guide.pdf")){openGuide();return true;}
                    // other in-app paths are opened on the admin site in the browser
                    u=Uri.parse("https://admin.control.example"+p+(u.getEncodedQuery()!=null?"?"+u.getEncodedQuery():""));
                }
                if("https".equals(u.getScheme())) {try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignored){}}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            @Override public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback cb){
                // The location request is always denied, and a toast sends the user to the city
                // search in the station profile.
                cb.invoke(o,false,false);Toast.makeText(MainActivity.this,"Виберіть місто через пошук у профілі станції",Toast.LENGTH_LONG).show();}
            // Camera and microphone requests from the page are always denied.
            @Override public void onPermissionRequest(PermissionRequest r){r.deny();}
            @Override public boolean onShowFileChooser(WebView w,ValueCallback<Uri[]> c,FileChooserParams p){
                // An earlier chooser that never got an answer is cancelled with null before the
                // new callback replaces it.
                if(fileCallback!=null)fileCallback.onReceiveValue(null); fileCallback=c;
                // The result comes back in onActivityResult with code 61. If no activity can take
                // the intent, the new callback is cancelled at once.
                try{startActivityForResult(p.createIntent(),61);}catch(Exception e){fileCallback.onReceiveValue(null);fileCallback=null;}
                return true;
            }
        });
        web.setDownloadListener((url,agent,disp,mime,len)->{
            // Only blob: downloads are handled: the page's __exportBlob gets the URL as a quoted
            // JS string. Any other download is ignored.
            if(url.startsWith("blob:")) evaluate("window.__exportBlob("+org.json.JSONObject.quote(url)+")");
        });
        loadHome();
    }
    /**
     * Fetches the guide on io and overwrites one cached file under guides. It shares the file with
     * read permission through the FileProvider authority named after the package plus ".updates".
     * A non-200 status and any failure end in the same toast on the UI thread.
     */
    void openGuide(){io.execute(()->{try{Cloud.Media m=Cloud.media(this,"/api/admin/connections-guide.pdf");
        if(m.status!=200) throw new IOException();
        File d=new File(getCacheDir(),"guides");d.mkdirs();File f=new File(d,"SOLNELIN-connections.pdf");
        try(FileOutputStream out=new FileOutputStream(f)){out.write(m.bytes);}
        Uri u=FileProvider.getUriForFile(this,getPackageName()+".updates",f);
        runOnUiThread(()->{try{startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(u,"application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));}
            catch(Exception e){Toast.makeText(this,"Установіть застосунок для перегляду PDF",Toast.LENGTH_LONG).show();}});
    }catch(Exception e){runOnUiThread(()->Toast.makeText(this,"Не вдалося відкрити довідник. Перевірте доступ адміністратора й інтернет.",Toast.LENGTH_LONG).show());}});}
    void applySystemBars(boolean light){
        View decor=getWindow().getDecorView();
        int flags=decor.getSystemUiVisibility();
        int lightFlags=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(light?flags|lightFlags:flags&~lightFlags);
    }
    /**
     * Any stored value other than "night", including a missing one, gives the day colour.
     */
    int appBackground(){String t=getSharedPreferences("appearance",MODE_PRIVATE).getString("theme","day");return t.equals("night")?Color.rgb(16,16,16):Color.rgb(245,244,236);}
    /**
     * An unknown mode is ignored without saving. The mode is saved before appBackground is read
     * again, so bg already reflects it.
     */
    void applyAppTheme(String mode){
        if(!mode.equals("day")&&!mode.equals("night"))return;
        getSharedPreferences("appearance",MODE_PRIVATE).edit().putString("theme",mode).apply();
        int bg=appBackground();
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        applySystemBars(mode.equals("day"));
        web.setBackgroundColor(bg);
        ((View)web.getParent()).setBackgroundColor(bg);
    }
    void loadHome(){
        // The open_updates extra is removed once used, so a later loadHome, for example after
        // sign-in, goes back to the normal home page.
        if(getIntent()!=null&&getIntent().getBooleanExtra("open_updates",false)){
            getIntent().removeExtra("open_updates");
            web.loadUrl("https://appassets.androidplatform.net/assets/index.html?section=updates");
            return;
        }
        // The saved station uid is URI-encoded into the device query. For example "abc_123456"
        // gives index.html?device=abc_123456, and an empty uid gives plain index.html.
        SharedPreferences p=getSharedPreferences("station",MODE_PRIVATE);String selected=p.getString("uid","");
        web.loadUrl("https://appassets.androidplatform.net/assets/index.html"+(selected.isEmpty()?"":"?device="+Uri.encode(selected)));
    }
    /**
     * Can be called from any thread. It runs the script on the UI thread and drops it once web is
     * null or the activity is finishing.
     */
    void evaluate(String js){runOnUiThread(()->{if(web!=null&&!isFinishing())web.evaluateJavascript(js,null);});}
    /**
     * Sends {ok:true,value} to the page, with a Java null sent as JSON null. The id is quoted as a
     * JS string, and the JSON object text is used directly as a JS expression. If the JSON cannot
     * be built, no reply is sent.
     */
    void success(String id, Object value){try{
        org.json.JSONObject r=new org.json.JSONObject().put("ok",true).put("value",value==null?org.json.JSONObject.NULL:value);
        evaluate("window.__nativeResult("+org.json.JSONObject.quote(id)+","+r+")");
    }catch(Exception ignored){}}
    /**
     * Same envelope as success, with ok false and the message under error.
     */
    void failure(String id,String m){try{
        org.json.JSONObject r=new org.json.JSONObject().put("ok",false).put("error",m);
        evaluate("window.__nativeResult("+org.json.JSONObject.quote(id)+","+r+")");
    }catch(Exception ignored){}}
    /**
     * 32 random bytes encode to 43 URL-safe base64 characters with no padding.
     */
    String random(){byte[] b=new byte[32]; new java.security.SecureRandom().nextBytes(b); return Base64.encodeToString(b,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);}
    void beginSignIn(){
        // authStarting blocks a second start while one is running. Each start bumps authEpoch, so
        // older start and poll work sees a mismatch and stops.
        final long epoch;synchronized(authLock){if(authStarting)return;authStarting=true;epoch=++authEpoch;}
        Toast.makeText(this,"Вхід через Google у системному браузері",Toast.LENGTH_SHORT).show();
        // The finally at the end clears authStarting only if no later epoch took over; a sign-out
        // has already reset the flag itself.
        io.execute(()->{try{
            // PKCE: the server gets the SHA-256 challenge, the verifier is kept for polling
            String verifier=random();
            // The challenge is unpadded base64url of the SHA-256 of the ASCII verifier. The
            // 32-byte digest gives 43 characters.
            String challenge=Base64.encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(java.nio.charset.StandardCharsets.US_ASCII)),Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
            org.json.JSONObject started=Cloud.object(this,"/api/mobile/auth/start","POST",new org.json.JSONObject().put("challenge",challenge).put("device_name",Build.MODEL));
            String browser=started.getString("browser_url");
            // Only a browser URL with the expected authorize prefix is opened. Anything else fails
            // like a network error and shows the dialog.
            if(!browser.startsWith("https://admin.control.example/mobile/authorize?request="))throw new Exception();
            synchronized(authLock){
                // If a sign-out or newer start bumped the epoch meanwhile, nothing is stored and
                // no browser is opened.
                if(epoch!=authEpoch)return;
                Vault.put(this,"auth_verifier",verifier);Vault.put(this,"auth_request",started.getString("request"));Vault.put(this,"auth_poll",started.getString("poll_secret"));
            }
            runOnUiThread(()->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(browser)).addCategory(Intent.CATEGORY_BROWSABLE));}catch(Exception e){Toast.makeText(this,"Встановіть браузер для входу Google",Toast.LENGTH_LONG).show();}});
        }catch(Exception e){runOnUiThread(()->new android.app.AlertDialog.Builder(this).setTitle("Не вдалося увійти").setMessage("Перевірте інтернет і встановлення мобільного API на сервері SOLNELIN.").setPositiveButton("Добре",null).show());}finally{synchronized(authLock){if(epoch==authEpoch)authStarting=false;}}});
    }
    void pollSignIn(){
        // Skips the poll when paused, when one is already running, or when no request is pending.
        // The epoch and Vault values are read once here, so a reply can be checked against the
        // state it was sent for.
        if(!resumed||pollingAuth||Vault.get(this,"auth_request").isEmpty())return; pollingAuth=true; final long epoch=authEpoch;final String request=Vault.get(this,"auth_request"),secret=Vault.get(this,"auth_poll"),verifier=Vault.get(this,"auth_verifier");
        io.execute(()->{try{
            Cloud.Reply r=Cloud.call(this,"/api/mobile/auth/poll","POST",new org.json.JSONObject().put("request",request).put("poll_secret",secret).put("verifier",verifier).toString());
            synchronized(authLock){
                // Replies for a replaced epoch or request are dropped. A 410 or 401 ends the
                // pending request with a toast. Any other non-200 status leaves the request for
                // the next poll.
                if(epoch!=authEpoch||!request.equals(Vault.get(this,"auth_request")))return; if(r.status==410||r.status==401){Vault.put(this,"auth_request","");runOnUiThread(()->Toast.makeText(this,"Час входу вийшов. Натисніть вхід ще раз.",Toast.LENGTH_LONG).show());return;}if(r.status!=200)return;
                org.json.JSONObject payload=new org.json.JSONObject(r.body);
                // Clearing station preferences and storing the token happen together under the
                // Vault class lock. The pending auth values are then wiped, which stops further
                // polling. Home is reloaded only if the epoch is still current.
                if("approved".equals(payload.optString("status"))){synchronized(Vault.class){getSharedPreferences("station",MODE_PRIVATE).edit().clear().commit();Vault.put(this,"token",payload.getString("access_token"));}StationWidget.render(this);Vault.put(this,"auth_request","");Vault.put(this,"auth_poll","");Vault.put(this,"auth_verifier","");runOnUiThread(()->{if(epoch==authEpoch){loadHome();StationWidget.refresh(this);}});}
            }
        }catch(Exception ignored){}finally{pollingAuth=false;if(resumed)handler.postDelayed(this::pollSignIn,2500);}});
    }
    /**
     * Removing alertRefresh before posting it keeps a single loop running across repeated resumes.
     * The first sign-in poll runs 700 ms later, and the update check is not forced.
     */
    @Override protected void onResume(){super.onResume();if(web!=null){web.onResume();web.resumeTimers();}resumed=true;handler.removeCallbacks(alertRefresh);
        handler.post(alertRefresh);StationWidget.schedule(this);handler.postDelayed(this::pollSignIn,700);StationWidget.render(this); if(updater!=null)updater.check(false);}
    /**
     * resumed is cleared first so loops already running stop rescheduling.
     */
    @Override protected void onPause(){resumed=false;handler.removeCallbacks(alertRefresh);if(web!=null){web.onPause();web.pauseTimers();}super.onPause();}
    @Override protected void onNewIntent(Intent i){
        // setIntent lets loadHome read the extras of this intent instead of the original one.
        super.onNewIntent(i);setIntent(i);
        if(i.getBooleanExtra("open_updates",false)){
            i.removeExtra("open_updates");
            web.loadUrl("https://appassets.androidplatform.net/assets/index.html?section=updates");
        }
        if(i.hasExtra("energy_uid")){LocalAlerts.select(this,i);loadHome();}
        // A return through the solnelin-preview scheme triggers a poll after 300 ms.
        if(i.getData()!=null&&"solnelin-preview".equals(i.getData().getScheme()))handler.postDelayed(this::pollSignIn,300);
    }
    /**
     * Nothing happens until the user confirms. Bumping the epoch under the lock makes pending
     * sign-in work give up. The old token is kept before Vault is cleared, so the logout call on
     * io can still present it to the server.
     */
    void signOut(){new android.app.AlertDialog.Builder(this).setTitle("Вийти з SOLNELIN?").setMessage("Після нового входу ви зможете вибрати інший Google-акаунт.").setNegativeButton("Скасувати",null).setPositiveButton("Вийти",(d,w)->{
        final String oldToken; synchronized(authLock){authEpoch++;authStarting=false;oldToken=Vault.get(this,"token");Vault.clear(this);}ble.close();web.clearCache(true);web.clearHistory();
        evaluate("sessionStorage.clear();localStorage.clear()"); loadHome(); StationWidget.render(this); io.execute(()->{try{Cloud.callWithToken(this,"/api/mobile/logout","POST","{}",oldToken);}catch(Exception ignored){}});}).show();}
    /**
     * Request 40 passes true only if there is at least one result and every one is granted. An
     * empty result, as on cancel, gives false.
     */
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] g){super.onRequestPermissionsResult(c,p,g);if(c==40){boolean ok=g.length>0;for(int x:g)ok&=x==PackageManager.PERMISSION_GRANTED;ble.permissions(ok);}
        // Request 40 reports whether Bluetooth permissions were granted. For request 41 the saved
        // id always gets a reply, whatever the user chose; the granted flag comes from
        // LocalAlerts.enable.
        if(c==41&&notificationRequestId!=null){String id=notificationRequestId;notificationRequestId=null;try{success(id,new org.json.JSONObject().put("granted",LocalAlerts.enable(this)));}catch(Exception e){failure(id,"Не вдалося ввімкнути сповіщення");}}}
    /**
     * Request codes: 61 is the file chooser, 60 is install-permission settings, and 50 is the
     * export document picker.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        if(request==61){
            // parseResult gives null on cancel, which tells the page no file was picked.
            if(fileCallback!=null){fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));fileCallback=null;}
            return;
        }
        if(request==60){
            if(getPackageManager().canRequestPackageInstalls()) updater.resumeInstall();
            else Toast.makeText(this,"Дозвіл не надано. Поточна версія продовжує працювати.",Toast.LENGTH_LONG).show();
            return;
        }
        // Export runs only for an OK result with data. exportText is cleared in the finally
        // whatever the outcome.
        if(request!=50||result!=RESULT_OK||data==null)return;
        try(OutputStream out=getContentResolver().openOutputStream(data.getData())){
            if(out!=null)out.write(exportText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            Toast.makeText(this,"CSV збережено",Toast.LENGTH_SHORT).show();
        }catch(Exception e){Toast.makeText(this,"Не вдалося зберегти CSV",Toast.LENGTH_LONG).show();}
        finally{exportText="";}
    }
    void handleBack(){
        // On the firmware page, back uses WebView history. Otherwise the script below closes an
        // open dialog, then an open menu, then returns toward the overview section, and as a last
        // step asks the page to minimize.
        if(web.getUrl()!=null&&web.getUrl().contains("/assets/firmware.html")&&web.canGoBack()){web.goBack();return;}
        evaluate("(()=>{const d=document.querySelector('dialog[open]');if(d){d.close();return;}if(document.body.classList.contains('portal-menu-open')){document.body.classList.remove('portal-menu-open');return;}if(typeof portalNavigate==='function'&&portalState.section!=='overview'){if(history.length>1)history.back();else portalNavigate('overview');return;}if(window.__nativeMinimize)window.__nativeMinimize();})()");
    }
    /**
     * Bumping the epoch makes background sign-in work give up. A pending chooser is cancelled, and
     * the bridge is removed before destroy. io.shutdown lets queued tasks finish, and their
     * evaluate calls are dropped because web is null.
     */
    @Override protected void onDestroy(){synchronized(authLock){authEpoch++;}ble.close();handler.removeCallbacksAndMessages(null);if(fileCallback!=null){fileCallback.onReceiveValue(null);fileCallback=null;}if(web!=null){web.removeJavascriptInterface("SolnelinNative");web.destroy();web=null;}io.shutdown();super.onDestroy();}

    /**
     * Bridge methods run on a WebView background thread, not the UI thread. UI work is therefore
     * wrapped in runOnUiThread and slow work is sent to io.
     */
    class Bridge {
        @JavascriptInterface public void invoke(String id, String action, String raw) {
            // A request with an invalid id gets no reply, because there is no id to address one
            // to.
            if(!BridgeRequestId.valid(id)) return;
            org.json.JSONObject p;
            // Input longer than 7,000,000 characters is rejected after parsing.
            try{p = new org.json.JSONObject(raw); if(raw.length()>7000000)throw new Exception();}catch(Exception e){failure(id,"Некоректний запит");return;}
            // Every ble.* action goes to BleLink along with its id and parameters.
            if(action.startsWith("ble.")){ble.execute(id,action,p);return;}
            switch(action){
                case "http": io.execute(() -> { try {
                    // The token is read before the call, so the reply can be matched to the
                    // session that sent it.
                    String path=p.getString("path"); String requestToken=Vault.get(MainActivity.this,"token");
                    Cloud.Reply r = Cloud.call(MainActivity.this, path, p.optString("method","GET"), p.optString("body",""));
                    synchronized(authLock){
                        // drop replies made with a token that was replaced while the request was running
                        if(!path.startsWith("/api/mobile/")&&!requestToken.equals(Vault.get(MainActivity.this,"token"))){failure(id,"Сеанс змінився. Повторіть дію.");return;}
                        // A 401 on a non-mobile path clears the session and redraws the widget.
                        // The 401 is still returned to the page.
                        if(r.status==401&&!path.startsWith("/api/mobile/")){Vault.clearSession(MainActivity.this);StationWidget.render(MainActivity.this);}
                        // Successful device-list and portal-device replies are also handed to the
                        // widget.
                        if(r.status==200&&(path.equals("/api/my/devices")||path.startsWith("/api/my/portal/device/"))) StationWidget.captureResponse(MainActivity.this,r.body);
                        // The session fingerprint lets the page tag data it later stores through
                        // cache.put.
                        success(id,new org.json.JSONObject().put("status",r.status).put("body",r.body).put("session",OfflineCache.fingerprint(requestToken)));
                    }
                } catch (Exception e) { failure(id, "Не вдалося зв’язатися з сервером. Перевірте інтернет."); }
                }); break;
                case "local.info": io.execute(() -> { try { success(id, LocalAccess.info(MainActivity.this)); } catch(Exception e){failure(id,e.getMessage());} }); break;
                case "local.configure": io.execute(() -> { try { success(id, LocalAccess.configure(MainActivity.this,p.optString("uid"),p.optString("host"),p.optString("code"))); } catch(Exception e){failure(id,e.getMessage());} }); break;
                case "local.rpc": io.execute(() -> { try { success(id, LocalAccess.rpc(MainActivity.this,p.optString("uid"),p.optString("action"),p.optJSONObject("params")==null?new org.json.JSONObject():p.getJSONObject("params"))); } catch(Exception e){failure(id,e.getMessage());} }); break;
                // Runs on the bridge thread and replies only after clearing.
                case "local.forget": LocalAccess.clear(MainActivity.this); success(id,org.json.JSONObject.NULL); break;
                case "cache.get": io.execute(() -> success(id, OfflineCache.get(MainActivity.this,p.optString("path")))); break;
                case "cache.put": io.execute(() -> { try{OfflineCache.put(MainActivity.this,p.optString("path"),p.optString("body"),p.optString("session"));success(id,org.json.JSONObject.NULL);}catch(Exception e){failure(id,"Не вдалося зберегти дані для роботи без інтернету.");} }); break;
                case "cache.clear": io.execute(() -> {OfflineCache.clear(MainActivity.this);success(id,org.json.JSONObject.NULL);}); break;
                case "openGuide": openGuide(); success(id,org.json.JSONObject.NULL); break;
                case "minimize": runOnUiThread(() -> moveTaskToBack(true)); success(id,org.json.JSONObject.NULL); break;
                // These actions reply as soon as the flow or dialog opens, not when sign-in or
                // sign-out finishes.
                case "login": runOnUiThread(() -> {beginSignIn(); success(id,org.json.JSONObject.NULL);});break;
                case "logout": runOnUiThread(() -> {signOut(); success(id,org.json.JSONObject.NULL);});break;
                case "selectStation": try{
                    // A uid must be 6 to 64 letters, digits, "_" or "-", so "st-01" with 5
                    // characters is rejected. The saved snapshot is removed so the widget does not
                    // show the previous station.
                    String uid=p.getString("uid"); if(!uid.matches("[A-Za-z0-9_-]{6,64}"))throw new Exception();
                    getSharedPreferences("station",MODE_PRIVATE).edit().putString("uid",uid).remove("snapshot").apply();
                    StationWidget.render(MainActivity.this); StationWidget.refresh(MainActivity.this); success(id,org.json.JSONObject.NULL); }catch(Exception e){failure(id,"Некоректний пристрій");}break;
                case "setAppTheme": {
                    String theme=p.optString("theme");
                    runOnUiThread(()->{applyAppTheme(theme);success(id,org.json.JSONObject.NULL);});break;
                }
                case "enableNotifications": runOnUiThread(() -> {
                    // On Android 13 and later without permission, the id is kept and request 41 is
                    // shown; onRequestPermissionsResult sends the reply. Otherwise alerts are
                    // enabled at once.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
                        if(notificationRequestId!=null){failure(id,"Запит дозволу вже відкрито");return;}
                        notificationRequestId=id;requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},41);return;
                    }
                    try{success(id,new org.json.JSONObject().put("granted",LocalAlerts.enable(MainActivity.this)));}catch(Exception e){failure(id,"Не вдалося ввімкнути сповіщення");}
                }); break;
                case "updateInfo": try{
                    success(id,new org.json.JSONObject().put("version_code",updater.installedCode()).put("sdk",Build.VERSION.SDK_INT).put("version",getPackageManager().getPackageInfo(getPackageName(),0).versionName));
                }catch(Exception e){failure(id,"Не вдалося визначити версію застосунку");}break;
                case "checkUpdates": runOnUiThread(()->{updater.check(true);success(id,org.json.JSONObject.NULL);});break;
                // The titles are in the same order as StationWidget.TYPES, so the chosen index
                // picks the widget class. The reply is sent whether or not the user picks one.
                case "pinWidget": runOnUiThread(()->{AppWidgetManager manager=getSystemService(AppWidgetManager.class); if(manager.isRequestPinAppWidgetSupported()) {
                    String[] titles={"Огляд станції · середній","Заряд · компактний","Сонце · компактний","Автономність · компактний","Повний огляд · великий"};
                    new android.app.AlertDialog.Builder(MainActivity.this).setTitle("Який віджет додати?").setItems(titles,(d,i)->manager.requestPinAppWidget(new ComponentName(MainActivity.this,StationWidget.TYPES[i]),null,null)).setNegativeButton("Скасувати",null).show();}
                else Toast.makeText(MainActivity.this,"Затисніть робочий стіл → Віджети → SOLNELIN",Toast.LENGTH_LONG).show();success(id,org.json.JSONObject.NULL);});break;
                case "saveFile": runOnUiThread(()->{
                    String text=p.optString("text");
                    // Text longer than 2,000,000 characters is rejected. A second saveFile before
                    // the picker returns replaces the stored text.
                    if(text.length()>2000000){failure(id,"Файл завеликий");return;}
                    exportText=text;
                    // Disallowed characters become '_'. For example, "my report.csv" becomes
                    // "my_report.csv", while "data.txt" falls back to "solnelin-history.csv". The
                    // MIME type follows the extension.
                    String name=p.optString("name","solnelin-history.csv").replaceAll("[^A-Za-z0-9_.-]","_");
                    // Only .csv and .json names are kept. Anything else falls back to the default
                    // CSV name.
                    if(!name.endsWith(".csv")&&!name.endsWith(".json"))name="solnelin-history.csv";
                    Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(name.endsWith(".json")?"application/json":"text/csv")
                        .putExtra(Intent.EXTRA_TITLE,name);
                    // The reply only means the picker opened. The file is written later in
                    // onActivityResult with request 50.
                    startActivityForResult(intent,50);success(id,org.json.JSONObject.NULL);
                });break;
                // Any action not listed above gets a failure reply.
                default: failure(id,"Операція не підтримується");
            }
        }
    }
}
