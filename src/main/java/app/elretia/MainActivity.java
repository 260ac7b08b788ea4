/*
 * Hosts one full-screen WebView that shows a locally served web UI and connects it to native VPN,
 * settings, update, backup and screen-lock logic. onCreate sets up the WebView, window insets,
 * display refresh rate and a message listener named VFFApp for the site origin; events go back to
 * the page through the sink field via sendEvent. resolveRequest maps page URLs to files, from an
 * on-disk bundle or packaged assets, and adds fixed response headers. The lifecycle callbacks
 * share needsUnlock and authInProgress to hide the page after the app was stopped with lock on,
 * then ask for biometric or device-credential confirmation. onActivityResult dispatches on request
 * codes 7301 to 7305.
 */
package app.elretia;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionRunnable;
import unnamed.ActivityAction;
import unnamed.ApiCompat;
import unnamed.AppUpdater;
import unnamed.AppUtil;
import unnamed.BackNavigationCallback;
import unnamed.BackupTask;
import unnamed.BiometricAuthCallback;
import unnamed.EventSink;
import unnamed.FileUtils;
import unnamed.FrameRateCompat;
import unnamed.JsonArrayMapper;
import unnamed.MainWebViewClient;
import unnamed.NumberParser;
import unnamed.ProxyHandler;
import unnamed.SplashPreDrawListener;
import unnamed.StateStore;
import unnamed.StringOps;
import unnamed.UiCompat;
import unnamed.VffSettings;
import unnamed.VpnController;
import unnamed.VpnHelper;
import unnamed.VpnStatePoller;
import unnamed.WebLongClickListener;
import unnamed.WebViewFactoryAdapter;
import unnamed.WebViewFeatures;
import unnamed.WebViewGlue;
import unnamed.WindowInsetsListener;

public final class MainActivity extends Activity {
    /**
     * Origin of the web UI. The same string is written out literally in both loadUrl calls and as
     * the message listener's only allowed origin, so all of these must change together.
     */
    public static final Uri SITE_URI = Uri.parse("https://app.vpnportal.example");

    public WebView web;
    /**
     * Cached pool for background work such as installs, backups and bundle checks, so none of it
     * blocks the main thread.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final CountDownLatch startLatch = new CountDownLatch(1);
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it may be set from another thread. sendEvent copies it into a local once,
     * so the null check and the send use the same reference.
     */
    public volatile EventSink sink;
    public EventSink sentSink;
    public String sentName = "";
    public String sentIp = "";
    public boolean needsUnlock;
    /**
     * Read once from persisted state when the activity is constructed, with 0 when the key is
     * absent.
     */
    public int switchSeq = StateStore.readState().optInt("switchSeq", 0);
    /**
     * Wall-clock time of the last site load. onResume compares it with now to decide whether to
     * refresh after more than 20000 ms away.
     */
    public long loadTime;
    public volatile boolean pageLoaded;
    public Boolean proxyOverrideOn;
    public long sentUntil;
    public String sentState = "";
    public long vpnMissingSince;
    /**
     * Posted to the main handler at the end of onCreate. onDestroy clears it with all other
     * pending callbacks.
     */
    public final VpnStatePoller statePoller = new VpnStatePoller(this, (byte) 0);
    // Safe-area insets passed to the page as --sat / --sab
    public float insetTop;
    public float insetBottom;

    /**
     * Writes the insets as CSS custom properties on the document root, e.g. insetTop 24.0 gives
     * --sat set to "24.0px". It does nothing before the WebView exists, and the script skips the
     * call when there is no document element.
     */
    public final void applyInsets() {
        WebView wv = web;
        if (wv == null) return;
        wv.evaluateJavascript("(function(d){if(d){d.style.setProperty('--sat','"
            + insetTop + "px');d.style.setProperty('--sab','" + insetBottom
            + "px')}})(document.documentElement)", null);
    }

    /**
     * Reads the zoom preference as a percentage and clamps it to 100..150: "120" stays 120, "180"
     * becomes 150, a value that does not parse falls back to 100. Any failure is swallowed and the
     * current zoom is kept.
     */
    public final void applyZoom() {
        try {
            if (web == null) return;
            WebSettings s = web.getSettings();
            Integer p = NumberParser.toIntOrNull(VffSettings.getPref(this, "zoom"));
            int zoom = p != null ? VpnHelper.coerceIn(p, 100, 150) : 100;
            s.setTextZoom(zoom);
        } catch (Throwable t) {}
    }

    /**
     * Serves a page request from the updated on-disk bundle, or from packaged assets when
     * assetsOnly is set or no disk file is returned. Any exception, including a missing asset,
     * becomes an empty 404, so callers always get a response.
     */
    public final WebResourceResponse resolveRequest(String u, boolean assetsOnly) {
        try {
            if (u.endsWith("/")) u = u + "index.html";
            // Paths containing ".." or "//" are rejected before any file is opened. The check runs
            // after the trailing-slash expansion and before the directory expansion below.
            if (StringOps.contains(u, "..", false) || StringOps.contains(u, "//", false)) {
                return new WebResourceResponse("text/plain", "utf-8",
                        404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
            }
            // A last segment without a dot is treated as a directory: "/my" becomes
            // "/my/index.html", while "/app.js" is left unchanged.
            if (StringOps.substringAfterLast(u, '/').indexOf('.') < 0) u = u + "/index.html";
            InputStream b = assetsOnly ? null : VpnHelper.openWebFile(this, u);
            // Assets live under a "web" folder, so "/index.html" opens "web/index.html".
            if (b == null) b = getAssets().open("web" + u);
            boolean html = u.endsWith(".html");
            HashMap<String, String> h = new HashMap<>();
            h.put("X-Content-Type-Options", "nosniff");
            if (html) {
                // Pages under /my/ may run inline scripts. All other HTML pages may only load
                // scripts from their own origin, but they may also use blob: images. HTML is never
                // cached.
                h.put("Content-Security-Policy", u.startsWith("/my/")
                    ? "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; connect-src 'self'; base-uri 'none'; form-action 'none'"
                    : "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self'; connect-src 'self'; base-uri 'none'; form-action 'none'");
                h.put("Cache-Control", "no-store");
            }
            // Only these extensions get a utf-8 charset. Binary types such as png or woff2 are
            // returned with a null encoding.
            Set<Object> text = VpnHelper.setOf(new String[]{"html", "js", "css", "json", "svg", "txt", "webmanifest"});
            boolean textBody = text.contains(StringOps.substringAfterLast(u, '.'));
            return new WebResourceResponse(mimeTypeFor(u), textBody ? "utf-8" : null, 200, "OK", h, b);
        } catch (Throwable t) {
            return new WebResourceResponse("text/plain", "utf-8",
                    404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Maps the text after the last dot to a MIME type, e.g. "/fonts/a.woff2" gives "font/woff2".
     * Any extension not listed gets "application/octet-stream".
     */
    public static String mimeTypeFor(String u) {
        switch (StringOps.substringAfterLast(u, '.')) {
            case "html": return "text/html"; case "js": return "text/javascript";
            case "css": return "text/css"; case "json": return "application/json";
            case "webmanifest": return "application/manifest+json";
            case "svg": return "image/svg+xml"; case "png": return "image/png";
            case "ico": return "image/x-icon"; case "woff2": return "font/woff2";
            case "ttf": return "font/ttf"; case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    /**
     * silent is true when a running tunnel is restarted after a settings change. A silent call
     * skips the "best" location call and passes false to prepareConfig.
     */
    public final JSONObject startVpn(boolean silent) throws JSONException {
        if (!silent && VffSettings.getBoolSetting(this, "autoloc")) AppUtil.xrayCall("best", "{}");
        JSONObject cfg = VpnController.ALT.prepareConfig(this, !silent);
        // An error config is returned unchanged, before the state is set to connecting.
        if (cfg.has("error")) return cfg; // ошибка — VPN НЕ запускаем
        VpnHelper.setVpnState("connecting");
        // VpnService.prepare returns null when VPN permission is already granted, so the service
        // starts at once. Otherwise the consent intent is handed to the main thread.
        Intent i = VpnService.prepare(this);
        if (i == null) VpnHelper.startVpn(this);
        else handler.post(new ActionRunnable(this, i, (byte) 0));
        JSONObject result = new JSONObject()
            .put("ok", true)
            .put("name", VpnHelper.getNetworkName());
        return result;
    }

    /**
     * Ends a lock session by clearing both flags and showing the page. web must already be set.
     */
    public final void unlock() {
        needsUnlock = false;
        authInProgress = false;
        View view = web;
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the event as a JSON string. With no sink connected the event is dropped, and send
     * failures are swallowed.
     */
    public final void sendEvent(JSONObject ev) {
        try { EventSink k = sink; if (k != null) k.send(ev.toString()); } catch (Throwable t) {}
    }

    /**
     * FLAG_SECURE follows the lock setting. It keeps the window out of screenshots and the
     * recent-apps preview while lock is on.
     */
    public final void applyScreenLock() {
        if (VffSettings.getBoolSetting(this, "lock")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public final JSONObject updateSetting(JSONObject req) throws JSONException {
        // Turning lock on requires a secure device, and the error is returned before applySetting
        // stores anything. Turning it off skips this check.
        if ("lock".equals(req.optString("key")) && req.optBoolean("value")) {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // Без защиты устройства блокировку включить нельзя
            if (!km.isDeviceSecure()) {
                return new JSONObject().put("error", "Сначала включите блокировку экрана в настройках Android (PIN, графический ключ или отпечаток)");
            }
        }
        JSONObject result = VffSettings.applySetting(this, req);
        Handler h = handler;
        if (!result.has("error") && "lock".equals(req.optString("key"))) {
            // Lock and zoom follow-ups are posted to the main handler, so they run on the UI
            // thread after this method has returned.
            h.post(new ActivityAction(this, (byte) 13));
        }
        if (!result.has("error") && "zoom".equals(req.optString("key"))) {
            h.post(new ActivityAction(this, (byte) 14));
        }
        // Settings that affect the tunnel restart a running VPN
        if (!result.has("error")) {
            String key = req.optString("key");
            // Tunnel settings, including any key starting with "rt_", trigger a silent restart
            // only while the state is exactly "on".
            if (VpnHelper.setOf(new String[]{"bypass", "noipv6", "share", "dpi_yt", "dpi_dc", "mtu", "rt_rules", "tailscale", "dns"}).contains(key)
                    || key.startsWith("rt_")) {
                if (VpnHelper.getVpnState().equals("on")) startVpn(true);
            }
        }
        if (!result.has("error")
                && VpnHelper.setOf(new String[]{"bynet", "loc_wifi", "loc_cell"}).contains(req.optString("key"))) {
            // Per-network location keys restart the tunnel only when it is on and a saved location
            // exists for the current network type.
            if (VpnHelper.getVpnState().equals("on")
                    && VpnController.selectSavedLocation(this, VpnController.getNetworkType(this)).length() > 0) {
                startVpn(true);
            }
        }
        return result;
    }

    /**
     * The new bundle counts as ready only if web-new/.ok holds the package's lastUpdateTime as a
     * decimal string. For example, a lastUpdateTime of 123456 needs the text "123456". Any read or
     * lookup failure means not ready, and a failed signature check also blocks the reload.
     */
    public final void loadSiteIfReady() {
        boolean siteReady = false;
        try { siteReady = FileUtils.readText(new File(getFilesDir(), "web-new/.ok")).equals(String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime)); } catch (Throwable t) {}
        if (siteReady && VpnController.verifySignature(this)) {
            VpnHelper.cachedReady = null;
            loadTime = System.currentTimeMillis();
            try { web.loadUrl("https://app.vpnportal.example/"); } catch (Throwable t) {}
        }
    }

    /**
     * Picks one of three install paths. With install permission it starts at once. If permission
     * must be granted first, it sets the pending flag and posts a main-thread action, and
     * onActivityResult code 7305 resumes from there. Otherwise it starts a different background
     * action. The pending flag is cleared on both immediate paths.
     */
    public final JSONObject startInstall() throws JSONException {
        Executor pool = executor;
        if (AppUpdater.hasInstallPermission(this)) {
            AppUpdater.setPendingFlag(this, false);
            pool.execute(new ActivityAction(this, (byte) 5));
            return new JSONObject().put("ok", true).put("started", true);
        }
        if (AppUpdater.canManageUpdates(this)) {
            AppUpdater.setPendingFlag(this, true);
            handler.post(new ActivityAction(this, (byte) 6));
            return new JSONObject().put("perm", true);
        }
        AppUpdater.setPendingFlag(this, false);
        pool.execute(new ActivityAction(this, (byte) 7));
        return new JSONObject().put("ok", true).put("started", true);
    }

    @Override public final void onCreate(Bundle s) {
        super.onCreate(s);
        try { VffSettings.migrateNoIpv6(this); } catch (Throwable t) {}
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        getWindow().getDecorView().setBackgroundColor(0xFF111110);
        executor.execute(new ActivityAction(this, (byte) 2));
        // Starting with needsUnlock set makes the first onResume hide the page and ask for
        // authentication when lock is on.
        needsUnlock = VffSettings.getBoolSetting(this, "lock");
        // Remote WebView debugging is enabled only when the beta-update setting is on and ADB is
        // enabled on the device.
        try { if (VffSettings.getBoolSetting(this, "upd_beta") && Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) WebView.setWebContentsDebuggingEnabled(true); } catch (Throwable t) {}
        web = new WebView(this);
        web.setBackgroundColor(0xFF111110);
        web.setOnLongClickListener(new WebLongClickListener());
        web.setHapticFeedbackEnabled(false);
        web.setVerticalScrollBarEnabled(false); web.setHorizontalScrollBarEnabled(false); web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The WebView starts fully transparent over the dark background. Nothing in this method
        // raises its alpha again.
        web.setAlpha(0);
        WebSettings ws = web.getSettings();
        // File and content URL access stay off, so pages reach local files only through
        // resolveRequest.
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setAllowFileAccess(false); ws.setAllowContentAccess(false);
        ws.setSupportMultipleWindows(false); ws.setJavaScriptCanOpenWindowsAutomatically(false); ws.setTextZoom(100);
        ws.setMediaPlaybackRequiresUserGesture(true);
        CookieManager cm = CookieManager.getInstance(); cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, false);
        if (WebViewFeatures.isSupported("WEB_MESSAGE_LISTENER")) {
            WebView view = web;
            Set<String> origins = Collections.singleton("https://app.vpnportal.example");
            JsonArrayMapper listener = new JsonArrayMapper(this);
            // The feature can be reported as supported yet not allowed. In that case onCreate
            // throws instead of registering the listener.
            if (!WebViewFeatures.WEB_MESSAGE_LISTENER.isAllowed()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebViewProviderBoundaryInterface provider = WebViewGlue.FACTORY.createWebView(view);
            // Exposes a VFFApp object to pages from the site origin only. Messages go through
            // JsonArrayMapper, which gets this activity.
            provider.addWebMessageListener("VFFApp", origins.toArray(new String[0]),
                    new ProxyHandler(new WebViewFactoryAdapter(listener)));
        }
        web.setWebViewClient(new MainWebViewClient(this));
        web.setWebChromeClient(new WebChromeClient());
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF111110);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
        // Draws edge to edge. The insets listener on root supplies the values that applyInsets
        // passes to the page.
        if (Build.VERSION.SDK_INT >= 30) UiCompat.disableDecorFit(getWindow());
        else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT < 35) { getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.TRANSPARENT); }
        if (Build.VERSION.SDK_INT >= 29) { ApiCompat.disableNavigationBarContrast(getWindow()); ApiCompat.disableStatusBarContrast(getWindow()); }
        setContentView(root);
        // Prefer the highest refresh rate available at the current resolution
        try {
            Display d = Build.VERSION.SDK_INT >= 30 ? getDisplay() : getWindowManager().getDefaultDisplay();
            if (d != null) {
                // mx becomes the highest rate at the current resolution, including alternative
                // rates on API 34+. nid is the mode with the highest base rate. Example: 1080x2400
                // modes at 60 and 120 give mx 120 and the 120 mode's id. On ties the first mode
                // found is kept.
                Display.Mode cur = d.getMode(); float mx = cur.getRefreshRate();
                for (Display.Mode m : d.getSupportedModes()) if (m.getPhysicalWidth() == cur.getPhysicalWidth() && m.getPhysicalHeight() == cur.getPhysicalHeight()) { mx = Math.max(mx, m.getRefreshRate()); if (Build.VERSION.SDK_INT >= 34) for (float r : m.getAlternativeRefreshRates()) mx = Math.max(mx, r); }
                ArrayList<Display.Mode> same = new ArrayList<>();
                for (Display.Mode m : d.getSupportedModes()) if (m.getPhysicalWidth() == cur.getPhysicalWidth() && m.getPhysicalHeight() == cur.getPhysicalHeight()) same.add(m);
                Display.Mode nm = null;
                for (Display.Mode m : same) if (nm == null || Float.compare(m.getRefreshRate(), nm.getRefreshRate()) > 0) nm = m;
                int nid = nm != null ? nm.getModeId() : cur.getModeId();
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.preferredRefreshRate = mx; lp.preferredDisplayModeId = nid;
                getWindow().setAttributes(lp);
            }
            if (Build.VERSION.SDK_INT >= 35) {
                FrameRateCompat.requestHighWebViewFrameRate(web);
                FrameRateCompat.requestHighFrameRate(getWindow().getDecorView());
            }
        } catch (Throwable t) {}
        // Uptime when setup ends, handed to the pre-draw listener together with root.
        long t0 = SystemClock.uptimeMillis();
        root.getViewTreeObserver().addOnPreDrawListener(new SplashPreDrawListener(this, t0, root));
        applyScreenLock(); applyZoom();
        // When verifySignature fails, a static warning page is shown instead of the site, and
        // loadTime is still set.
        VpnHelper.cachedReady = null; loadTime = System.currentTimeMillis(); if (VpnController.verifySignature(this)) web.loadUrl("https://app.vpnportal.example/"); else web.loadDataWithBaseURL(null, "<body style='background:#111110;color:#eee;font:17px sans-serif;padding:32px'><h2>Приложение изменено</h2><p>Эта копия ElreTia подписана не нами — в ней может быть вредный код. Удалите её и скачайте приложение на vpnportal.example.</p></body>", "text/html", "utf-8", null);
        handler.post(statePoller);
        // A one-off action runs 3000 ms after startup on the main thread.
        handler.postDelayed(new ActivityAction(this, (byte) 3), 3000L);
    }

    @Override public final void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i);
        // An intent carrying upd_install runs an update action on the executor. It is also kept
        // through setIntent for later getIntent calls.
        if (i.getBooleanExtra("upd_install", false)) executor.execute(new ActivityAction(this, (byte) 1));
    }

    @Override public final void onActivityResult(int rc, int res, Intent data) {
        super.onActivityResult(rc, res, data);
        try {
            // 7302 is the device-credential screen. Success unlocks, and any other result closes
            // the activity so the page stays hidden.
            if (rc == 7302) { authInProgress = false; if (res == RESULT_OK) unlock(); else finish(); return; }
            if (rc == 7305) {
                // The pending flag is the one set by startInstall. Once the user returns, install
                // continues if permission was granted, otherwise the page gets an upd error event.
                SharedPreferences sp = getSharedPreferences("vff_upd", MODE_MULTI_PROCESS);
                if (sp.getBoolean("pending", false)) {
                    if (AppUpdater.hasInstallPermission(this)) startInstall();
                    else {
                        AppUpdater.setPendingFlag(this, false);
                        sendEvent(new JSONObject().put("ev", "upd").put("error", "Без разрешения обновить внутри приложения нельзя. Включите «Разрешить установку» — это один раз"));
                    }
                }
                return;
            }
            if (rc == 7303 || rc == 7304) {
                Uri uri = data != null ? data.getData() : null;
                // 7303 and 7304 pass their request code to BackupTask together with the chosen
                // URI. A cancelled pick or a missing URI sends a backup cancel event.
                if (res == RESULT_OK && uri != null) executor.execute(new BackupTask(rc, this, uri));
                else { sendEvent(new JSONObject().put("ev", "backup").put("cancel", true)); }
                return;
            }
            if (rc == 7301) {
                // 7301 is the VPN consent result. A refusal is stored as an error state instead of
                // starting the service.
                if (res == RESULT_OK) VpnHelper.startVpn(this);
                else VpnHelper.setVpnState("error:Нужно разрешить VPN");
            }
        } catch (JSONException e) {
            // JSONException from building events is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tells the page whether night mode is now on, read from the activity's current
        // configuration.
        try { sendEvent(new JSONObject().put("ev", "night").put("on", (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)); } catch (JSONException e) { throw new RuntimeException(e); }
    }

    @Override public final void onResume() {
        super.onResume();
        // Set true while resumed and cleared in onPause.
        AppUpdater.notifyWhenReady = true;
        // Reload the site or check for a new web bundle after a while in the background
        if (web != null && loadTime > 0 && System.currentTimeMillis() - loadTime > 20000) {
            boolean siteReady = false;
            try { siteReady = FileUtils.readText(new File(getFilesDir(), "web-new/.ok")).equals(String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime)); } catch (Throwable t) {}
            if (siteReady) loadSiteIfReady();
            else executor.execute(new ActivityAction(this, (byte) 0));
        }
        if (needsUnlock && VffSettings.getBoolSetting(this, "lock")) {
            web.setVisibility(View.INVISIBLE);
            // Without window focus the prompt waits for onWindowFocusChanged, which calls
            // authenticate2 when focus arrives.
            if (hasWindowFocus()) authenticate2();
            return;
        }
        needsUnlock = false;
        web.setVisibility(View.VISIBLE);
    }

    /**
     * While a prompt is showing, the credential screen itself stops this activity, so needsUnlock
     * is not set again.
     */
    @Override public final void onStop() { super.onStop(); if (VffSettings.getBoolSetting(this, "lock") && !authInProgress) needsUnlock = true; }

    @Override public final void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused && needsUnlock && VffSettings.getBoolSetting(this, "lock")) authenticate2(); }

    /**
     * Guards authenticate2 against a second prompt. It is cleared by unlock and by the 7302
     * result.
     */
    public boolean authInProgress;

    public final void authenticate2() {
        if (authInProgress) return;
        authInProgress = true;
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Без защиты устройства (нет PIN/биометрии) — блокировку не применяем
        if (!km.isDeviceSecure()) { unlock(); return; }
        // Uses BiometricPrompt on API 30+ when the biometric manager reports success. Otherwise it
        // falls back to the device PIN or pattern screen, and unlocks directly when no such intent
        // is returned.
        if (Build.VERSION.SDK_INT >= 30 && UiCompat.canAuthenticate(getSystemService(BiometricManager.class)) == BiometricManager.BIOMETRIC_SUCCESS) {
            UiCompat.setAllowedAuthenticators(new BiometricPrompt.Builder(this).setTitle("ElreTia").setSubtitle("Подтвердите, что это вы")).build().authenticate(new CancellationSignal(), getMainExecutor(), new BiometricAuthCallback(this));
        } else {
            Intent ci = km.createConfirmDeviceCredentialIntent("ElreTia", "Подтвердите, что это вы");
            if (ci != null) startActivityForResult(ci, 7302);   // PIN/паттерн/пароль устройства
            else unlock();
        }
    }

    @Override
    public final void onBackPressed() {
        // The page's __vffBack hook returns truthy when it handled back. The script yields 1 or 0
        // to the callback, which decides what the activity does.
        web.evaluateJavascript("(window.__vffBack && window.__vffBack()) ? 1 : 0", new BackNavigationCallback(this));
    }

    @Override public final void onPause() { super.onPause(); AppUpdater.notifyWhenReady = false; }

    /**
     * Removes every pending main-handler callback, including the state poller, before the WebView
     * is destroyed.
     */
    @Override public final void onDestroy() { handler.removeCallbacksAndMessages(null); web.destroy(); super.onDestroy(); }
}
