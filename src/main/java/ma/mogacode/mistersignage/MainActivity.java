/*
 * Runs a fullscreen kiosk that shows one web player page in a WebView layered over a centred
 * status text, and keeps that page alive. load() shows the status, starts the page and arms a
 * 20-second watchdog. onPageFinished cancels the watchdog and any retry, then swaps the WebView
 * in. onFail, reached from the watchdog or from main-frame errors, swaps the status back and hands
 * off to scheduleRetry, which calls load() again once a network is up; pageOk, loadFailed and the
 * two runnables on one main-thread handler are the state these steps share. A JavaScript bridge,
 * gated by a random key set after each player-page load, lets the page ask for a JPEG screenshot
 * or a restart, with results returned by running script in the page.
 */
package ma.mogacode.mistersignage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * Kiosk wrapper: a fullscreen WebView of the player page,
 * keep-screen-on + immersive mode, a boot/offline overlay with
 * automatic recovery, a JavaScript bridge for remote screenshots/
 * restart, and the APK updater (see Updater).
 * Exiting the app requires a double-Back.
 */
public class MainActivity extends Activity {

    /**
     * Only address load() ever requests; onPageFinished issues a bridge key by a prefix check on
     * this same origin, so the two must change together.
     */
    private static final String PLAYER_URL = "https://player.example/tv";
    private WebView web;
    private TextView status;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True once a load has finished without being abandoned; the watchdog reads it to decide
     * whether to call onFail.
     */
    private boolean pageOk = false;
    /**
     * Set by onFail and cleared by load(); while set, onPageFinished returns at once, so a finish
     * arriving after a failure cannot reveal the WebView.
     */
    private boolean loadFailed = false;
    /**
     * Pending retry runnable or null, kept so cancelRetry can remove it and at most one retry
     * stays queued.
     */
    private Runnable retry;
    private Runnable loadTimeout;
    /** Per-page-load secret handed to the player; it gates the native bridge
     *  (screenshot/restart). Regenerated on every finished load and cleared while
     *  off the player origin, so other pages cannot reuse an earlier key. */
    private volatile String bridgeKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the activity show above the lock screen and wake the display, so the player appears
        // without anyone unlocking the device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(18);
        status.setPadding(48, 48, 48, 48);
        status.setText(getString(R.string.booting));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.gravity = Gravity.CENTER;
        root.addView(status, sp);

        try {
            // If the System WebView is missing/disabled on this device we fail
            // gracefully instead of crashing.
            web = new WebView(this);
        } catch (Exception e) {
            // Only the status text stays in the layout and web remains null, so load(), onResume,
            // onPause and the capture path skip the WebView.
            status.setText(getString(R.string.no_webview));
            setContentView(root);
            startUpdater();   // the APK updater is independent — keep it running
            return;
        }

        web.setBackgroundColor(Color.BLACK);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.setVisibility(View.INVISIBLE);   // reveal only once the page actually loads

        // Settings and the client must be in place before load() so the first navigation is
        // already watched by the callbacks below.
        configureWebView();
        setContentView(root);
        load();
        startUpdater();
    }

    /** Start the self-update check; any failure to start it is ignored. */
    private void startUpdater() {
        try { new Updater(this).start(); } catch (Exception ignored) {}
    }

    @SuppressLint("SetJavaScriptEnabled")   // the player page IS web content by definition
    private void configureWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadsImagesAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(false);   // let videos/audio start unattended
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Mixed http/https content follows the WebView's compatibility rules.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        web.setKeepScreenOn(true);
        web.setWebChromeClient(new WebChromeClient());

        // Bridge for remote screenshot + restart commands. Its commands only run
        // when they carry the per-load bridgeKey, which is issued to the player origin only.
        web.addJavascriptInterface(new NativeBridge(), "MSNative");

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Ignore a late page-finish from a navigation we already gave up on
                // (e.g. a load that hit the timeout and then finished): without this guard
                // it would hide the failure screen and show a failed/blank page.
                if (loadFailed) return;
                // Issue a fresh per-load key ONLY for the real player page (our own origin).
                // Anything else gets no key -> no bridge.
                if (url != null && url.startsWith("https://player.example/")) {
                    // 18 random bytes encode to exactly 24 URL-safe Base64 characters with no
                    // padding, so the key holds only letters, digits, '-' and '_' and cannot end
                    // the single-quoted script literal below.
                    byte[] b = new byte[18];
                    new SecureRandom().nextBytes(b);
                    bridgeKey = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP);
                    // The page script reads window.__msNK and must pass it as the token to capture
                    // and restart.
                    v.evaluateJavascript("window.__msNK='" + bridgeKey + "';", null);
                } else {
                    bridgeKey = "";
                }
                pageOk = true;
                // Cancelling both pending runnables stops the watchdog from failing a good load
                // and stops a queued retry from reloading it.
                cancelLoadTimeout();
                cancelRetry();
                web.setVisibility(View.VISIBLE);
                status.setVisibility(View.GONE);
            }
            // Main-frame load failure -> overlay + auto-retry; subframes ignored.
            @SuppressWarnings("deprecation")
            @Override public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
                // Below API 23 only this deprecated callback exists, and matching failingUrl
                // against the current URL is how it is limited to the main frame; the SDK check
                // keeps it from duplicating the overload below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        && failingUrl != null && failingUrl.equals(v.getUrl())) onFail();
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                if (req != null && req.isForMainFrame()) onFail();
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
                // Only a 5xx answer for the main document counts as failure; a 404 or other 4xx
                // page is still shown, and subresource HTTP errors are ignored.
                if (req != null && req.isForMainFrame() && resp != null && resp.getStatusCode() >= 500) onFail();
            }
            // The web content process was killed (low memory / renderer crash). Returning true
            // tells the system the app handled it; we rebuild the WebView and reload in place.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                try {
                    if (web != null && web.getParent() instanceof ViewGroup)
                        ((ViewGroup) web.getParent()).removeView(web);
                    // Nulling web makes onFail, load, doCapture and onDestroy treat the view as
                    // gone until recreate() builds a new one.
                    if (web != null) { web.destroy(); web = null; }
                } catch (Exception ignored) {}
                recreate();   // fresh activity + WebView; recovers instead of a dead window
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return false;   // keep everything (incl. redirects) inside the in-kiosk player
            }
        });
    }

    /** Load the player; arm a watchdog for slow/dead connections. */
    private void load() {
        // Nothing to load when WebView creation failed or the renderer was torn down.
        if (web == null) return;
        pageOk = false;
        loadFailed = false;
        status.setVisibility(View.VISIBLE);
        status.setText(getString(R.string.connecting));
        web.loadUrl(PLAYER_URL);
        // cancelLoadTimeout runs first so repeated load() calls never leave two watchdogs queued.
        // Example: a page still unfinished 20000 ms after this call triggers onFail, which shows
        // the retry text and queues load() again 8000 ms later.
        cancelLoadTimeout();
        loadTimeout = new Runnable() { @Override public void run() {
            loadTimeout = null;
            if (!pageOk) onFail();
        } };
        handler.postDelayed(loadTimeout, 20000);
    }

    private void cancelLoadTimeout() {
        if (loadTimeout != null) { handler.removeCallbacks(loadTimeout); loadTimeout = null; }
    }

    /** Page didn't come up; switch to a safe screen (never black) and retry. */
    private void onFail() {
        pageOk = false;
        loadFailed = true;          // ignore any late onPageFinished from the aborted load
        cancelLoadTimeout();
        if (web == null) return;    // already torn down
        try { web.stopLoading(); } catch (Exception ignored) {}
        web.setVisibility(View.INVISIBLE);
        status.setVisibility(View.VISIBLE);
        // The text reflects the network state at failure time: the retrying text when a network is
        // connected, the no-network text otherwise.
        status.setText(getString(isOnline() ? R.string.retrying : R.string.no_network));
        scheduleRetry();
    }

    /** Retry every 8 seconds; a load is only attempted once the network is up. */
    private void scheduleRetry() {
        // Any queued retry is cancelled first, so repeated failures keep at most one pending;
        // while offline the runnable reschedules itself, polling every 8 s without loading.
        cancelRetry();
        retry = new Runnable() { @Override public void run() {
            if (isOnline()) load();
            else scheduleRetry();   // offline: keep polling, don't attempt a doomed load
        } };
        handler.postDelayed(retry, 8000);
    }

    private void cancelRetry() {
        if (retry != null) { handler.removeCallbacks(retry); retry = null; }
    }

    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service and an exception both count as online, so retries fall through to
            // a real load attempt instead of polling forever.
            if (cm == null) return true;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) { return true; }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterImmersive();   // re-hide bars after notifications / dialogs
    }

    /**
     * Immersive mode is applied on resume as well as on focus gain; web.onResume and web.onPause
     * pause and resume the WebView together with the activity.
     */
    @Override protected void onResume() { super.onResume(); enterImmersive(); if (web != null) web.onResume(); }
    @Override protected void onPause()  { super.onPause(); if (web != null) web.onPause(); }

    @SuppressWarnings("deprecation")
    private void enterImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    // ---- Double-Back to quit -------------------------------------------
    private long lastBackAt = 0;

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long now = android.os.SystemClock.uptimeMillis();
            // Example: Back at 10000 ms uptime arms lastBackAt; another at 12500 ms is within 3000
            // ms and finishes, while one at 13500 ms only re-arms and shows the toast again. Both
            // branches return true, so the default Back handling never runs. lastBackAt 0 means
            // not armed, so a first Back within 3 s of boot only arms.
            if (lastBackAt != 0 && now - lastBackAt < 3000) { lastBackAt = 0; finish(); return true; }
            lastBackAt = now;
            // Pick the confirmation text from the device's language (fr / de / English).
            String lang = java.util.Locale.getDefault().getLanguage();
            // Any language other than fr and de falls back to the English text.
            String msg = "fr".equals(lang) ? "Appuyez de nouveau sur Retour pour quitter ScreenPilot"
                       : "de".equals(lang) ? "Erneut Zurück drücken, um ScreenPilot zu beenden"
                       : "Press Back again to exit ScreenPilot";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ==================================================================
    // Remote screenshots
    // ==================================================================
    /** Native bridge object exposed as window.MSNative — commands reach the
     *  device here and run fire-and-forget; results are delivered back to the
     *  page through evaluateJavascript(), never here.
     *
     *  Every capture/restart command must carry the per-load bridgeKey:
     *  without a matching key (e.g. another frame on the page) the command is ignored. */
    private class NativeBridge {
        /**
         * Rejects null tokens and every call while bridgeKey is empty, so no token matches before
         * a player page has finished loading or after another page has cleared the key.
         */
        private boolean ok(String token) {
            return token != null && !bridgeKey.isEmpty() && bridgeKey.equals(token);
        }
        /** Version code of the installed app, read natively. */
        @JavascriptInterface public int version() {
            // Returns the installed version code, with the long code cast to int from API 28 and 0
            // on any lookup failure; unlike the other bridge methods it needs no token.
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
            } catch (Exception e) { return 0; }
        }
        @JavascriptInterface public void capture(String token, final String callbackId) {
            if (!ok(token)) return;
            // Strips every character outside letters, digits, '_' and '-' so the id can sit inside
            // a single-quoted script literal in deliverShot; a null id becomes empty.
            final String cb = callbackId != null ? callbackId.replaceAll("[^A-Za-z0-9_-]", "") : "";
            // JavaScript interface methods are called on a WebView background thread, so the
            // capture is moved to the UI thread, where the window and views are touched.
            runOnUiThread(new Runnable() { @Override public void run() { doCapture(cb); } });
        }
        @JavascriptInterface public void restart(String token) {
            if (!ok(token)) return;
            // recreate() rebuilds the activity; onDestroy tears down the current WebView before
            // the new instance loads the page again.
            runOnUiThread(new Runnable() { @Override public void run() { recreate(); } });
        }
    }

    /**
     * Each path below ends in one deliverShot call, passing an empty string when the window has no
     * size or the bitmap cannot be allocated.
     */
    private void doCapture(final String cb) {
        if (web == null) return;
        View dv = getWindow().getDecorView();
        // Sizes the capture from the whole decor view, so the bitmap matches the window rather
        // than only the WebView.
        final int w = dv.getWidth(), h = dv.getHeight();
        if (w <= 0 || h <= 0) { deliverShot(cb, ""); return; }
        final Bitmap bmp;
        // ARGB_8888 takes 4 bytes per pixel, about 8.3 MB at 1920x1080; catching Throwable turns
        // an OutOfMemoryError into a failure report instead of a crash.
        try { bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); }
        catch (Throwable t) { deliverShot(cb, ""); return; }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8+: PixelCopy reads the composited window.
            try {
                // The listener runs on handler, the main looper, so its fallback can draw the
                // WebView; a non-success result is replaced by a software drawing into the same
                // bitmap.
                PixelCopy.request(getWindow(), bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override public void onPixelCopyFinished(int result) {
                        if (result == PixelCopy.SUCCESS) deliverShot(cb, encode(bmp));
                        else { drawInto(bmp); deliverShot(cb, encode(bmp)); }
                    }
                }, handler);
                // Delivery is left to the listener; reaching the code below means an older
                // platform or that the request threw.
                return;
            } catch (Throwable ignored) { /* fall through to software capture */ }
        }
        drawInto(bmp);
        deliverShot(cb, encode(bmp));
    }

    private void drawInto(Bitmap bmp) {
        // Fills black first so areas the WebView leaves undrawn are not transparent; only the
        // WebView is drawn, and an error leaves whatever the bitmap already holds.
        try { Canvas c = new Canvas(bmp); c.drawColor(Color.BLACK); web.draw(c); }
        catch (Throwable ignored) {}
    }

    private String encode(Bitmap bmp) {
        try {
            Bitmap out = bmp;
            int maxW = 1280;
            if (bmp.getWidth() > maxW) {   // scale down: a remote preview doesn't need full HD
                // Keeps the aspect ratio: a 1920x1080 capture becomes 1280 wide and round(1080 x
                // 1280/1920) = 720 high, and Math.max keeps the height at least 1. Captures 1280
                // wide or narrower keep their own size.
                int h = Math.max(1, Math.round(bmp.getHeight() * ((float) maxW / bmp.getWidth())));
                out = Bitmap.createScaledBitmap(bmp, maxW, h, true);
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // JPEG at quality 72, then Base64 without line breaks so the payload fits in one
            // script string; any failure returns the empty string that reports failure to the
            // page.
            out.compress(Bitmap.CompressFormat.JPEG, 72, os);
            return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) { return ""; }
    }

    /** Hand the result back to the page. An empty payload reports failure. */
    private void deliverShot(final String cb, final String b64) {
        if (web == null) return;
        // Posting lets deliverShot be called from any thread; web is checked again inside because
        // the view may be torn down before this runs. The page hook is called only if
        // window.__msNativeShot exists.
        handler.post(new Runnable() { @Override public void run() {
            if (web != null) web.evaluateJavascript(
                    "window.__msNativeShot&&window.__msNativeShot('" + cb + "','" + b64 + "');", null);
        } });
    }

    @Override protected void onDestroy() {
        // Removing the retry and watchdog runnables stops them from calling load() or onFail() on
        // a destroyed activity; the WebView is detached before destroy().
        cancelRetry();
        cancelLoadTimeout();
        if (web != null) { try { ((FrameLayout) web.getParent()).removeView(web); web.destroy(); } catch (Exception ignored) {} web = null; }
        super.onDestroy();
    }
}
