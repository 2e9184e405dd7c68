/*
 * Exercises MainActivity under Robolectric through the views it builds, the WebViewClient it sets
 * on its WebView and the object the page sees as MSNative, reading results back through
 * Robolectric shadows. Before each test, a loopback HttpServer serves the version document and the
 * APK, and a system property points Updater at it. After each test, the Updater thread is joined
 * before the server stops. start() must run before the helpers that read activity, status or web.
 * versionDoc and served are shared with the server's handler threads.
 */
package ma.mogacode.mistersignage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/** The kiosk's jobs (../shared/JOBS.md) through MainActivity as Robolectric builds it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests pass this address to onPageFinished to count as the player origin, and test 1 expects
     * it to be the first URL loaded.
     */
    private static final String PLAYER = "https://player.example/tv";
    /**
     * The install test compares the bytes written into the PackageInstaller session against this
     * array.
     */
    private static final byte[] APK = "served apk bytes".getBytes();

    // A local update host: version.json and app.apk, with the paths it was asked for.
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it after the test thread may have
     * replaced it. versionCode 1 equals the installed code (test 7 reads 1 from the bridge), so by
     * default no download happens; "app.apk" resolves against the document's URL to /app.apk.
     */
    private volatile String versionDoc = "{\"versionCode\": 1, \"url\": \"app.apk\"}";
    /**
     * Handler threads append while the test thread reads, so a copy-on-write list avoids
     * concurrent-modification failures.
     */
    private final List<String> served = new CopyOnWriteArrayList<>();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextView status;
    private WebView web;

    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            served.add(path);
            byte[] body = path.equals("/version.json") ? versionDoc.getBytes() : path.equals("/app.apk") ? APK : null;
            // A length of -1 tells HttpServer there is no body, so unknown paths get a bare 404.
            ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Updater.check reads this property in place of its built-in address. It is set before
        // start(), so the Updater thread started by the activity sees it.
        System.setProperty("mistersignage.updateUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
    }

    @After public void stop() throws Exception {
        // Joining Updater first keeps a running check from hitting a stopped server or leaking
        // into the next test's state.
        awaitUpdater();
        server.stop(0);
        System.clearProperty("mistersignage.updateUrl");
    }

    private void start() {
        // setup() drives the activity through creation to resumed; the capture-with-no-size test
        // uses create() alone instead.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Relies on MainActivity's child order: the status text first, the WebView second.
        status = (TextView) root().getChildAt(0);
        web = (WebView) root().getChildAt(1);
    }

    /** The layout MainActivity builds: the status text, then the WebView when there is one. */
    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Tests call this client's callbacks directly to simulate page loads, errors and renderer
     * loss.
     */
    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    private String text(int id) { return activity.getString(id); }

    /**
     * Advances the paused main looper's clock, running every delayed task that comes due, which is
     * how watchdog and retry timers fire here.
     */
    private void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** Finishes a player-page load and returns the key the page was handed. */
    private String finishPlayer() {
        client().onPageFinished(web, PLAYER);
        // matches() requires the whole last script to be exactly this assignment with a
        // 24-character key of letters, digits, '_' or '-'.
        Matcher m = Pattern.compile("window.__msNK='([A-Za-z0-9_-]{24})';")
                .matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(m.matches());
        return m.group(1);
    }

    /** Calls a method of the object the page sees as window.MSNative. */
    private Object bridge(String name, Object... args) throws Exception {
        Object b = shadowOf(web).getJavascriptInterface("MSNative");
        // The first declared method with a matching name is invoked, so overloads are not told
        // apart; setAccessible allows calling methods not public.
        for (java.lang.reflect.Method m : b.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(b, args); }
        }
        throw new NoSuchMethodException(name);
    }

    private static WebResourceRequest request(final boolean mainFrame) {
        // Only isForMainFrame varies between calls, because the activity's error handling branches
        // on it.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(PLAYER); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static void awaitUpdater() throws InterruptedException {
        // Finds the thread by the name Updater.start gives it and waits at most 20 s; if no such
        // thread is alive this returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Updater")) t.join(20000);
    }

    private boolean installCommitted() {
        // Updater commits the session with an intent sender for this action, so a recorded
        // broadcast shows the commit was reached.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("ma.mogacode.mistersignage.UPDATE_STATUS".equals(i.getAction())) return true;
        return false;
    }

    // 1
    @Test public void startsTheKiosk() throws Exception {
        start();
        int flags = activity.getWindow().getAttributes().flags;
        // Each flag is tested by masking, so other window flags may also be set.
        for (int f : new int[] {WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD}) assertEquals(f, flags & f);
        assertEquals(Color.BLACK, ((ColorDrawable) ((View) status.getParent()).getBackground()).getColor());
        assertEquals(text(R.string.connecting), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(PLAYER, shadowOf(web).getLastLoadedUrl());
        awaitUpdater();
        assertTrue(served.contains("/version.json"));
    }

    // 2
    @Test public void revealsThePlayerWithAFreshKeyOnlyOnItsOrigin() throws Exception {
        start();
        String key = finishPlayer();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, status.getVisibility());
        // Each finish on the player origin hands out a new key, so two finishes give different
        // keys.
        assertFalse(key.equals(finishPlayer()));

        key = finishPlayer();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // A finish on another origin evaluates no script, and afterwards the earlier key no longer
        // restarts the activity.
        client().onPageFinished(web, "https://other.example/");
        assertEquals(js, shadowOf(web).getLastEvaluatedJavascript());   // no key handed out
        assertEquals(View.VISIBLE, web.getVisibility());
        bridge("restart", key);                                          // bridge closed
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, controller.get());
    }

    // 3
    @Test public void watchdogFailsASlowLoadAndRetriesWhenOnline() {
        start();
        // Still connecting at 19 s but retrying at 20 s, so the watchdog fires 20 s after the load
        // starts.
        idle(19);
        assertEquals(text(R.string.connecting), status.getText().toString());
        idle(1);
        assertEquals(text(R.string.retrying), status.getText().toString());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // The finish arrives after the watchdog failed the load, so the WebView stays hidden.
        client().onPageFinished(web, PLAYER);                            // late finish is ignored
        assertEquals(View.INVISIBLE, web.getVisibility());
        // 8 s later the retry starts a new load, and that load's finish does reveal the page.
        idle(8);
        assertEquals(text(R.string.connecting), status.getText().toString());
        client().onPageFinished(web, PLAYER);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test public void offlineKeepsPollingWithoutLoading() {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, so the main-frame error shows no_network instead of
        // retrying.
        shadowOf(cm).setActiveNetworkInfo(null);
        client().onReceivedError(web, request(true), null);
        assertEquals(text(R.string.no_network), status.getText().toString());
        // 16 s later it still shows no_network, since polling does not load while offline.
        idle(16);
        assertEquals(text(R.string.no_network), status.getText().toString());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once a connected network is reported, the next poll within 8 s starts loading again.
        idle(8);
        assertEquals(text(R.string.connecting), status.getText().toString());
    }

    @Test public void onlyMainFrameErrorsAnd5xxAreFailures() {
        start();
        finishPlayer();
        // A subframe error, a subframe 503 and a main-frame 404 all leave the page shown; only the
        // main-frame 500 fails it.
        client().onReceivedError(web, request(false), null);
        client().onReceivedHttpError(web, request(false), new WebResourceResponse("text/html", "utf-8", 503, "Down", null, null));
        client().onReceivedHttpError(web, request(true), new WebResourceResponse("text/html", "utf-8", 404, "Missing", null, null));
        assertEquals(View.VISIBLE, web.getVisibility());
        client().onReceivedHttpError(web, request(true), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(text(R.string.retrying), status.getText().toString());
    }

    // 4
    @Test public void rendererGoneRebuildsTheActivity() {
        start();
        // Returning true tells WebView the loss was handled; the view must already be destroyed
        // and detached before the posted recreate runs.
        assertTrue(client().onRenderProcessGone(web, null));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(null, web.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
    }

    // 5
    @SuppressWarnings("deprecation")
    @Test public void hidesTheBarsAndPausesTheWebViewWithTheActivity() {
        start();
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        View decor = activity.getWindow().getDecorView();
        // Masked so other UI flags may also be set.
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        // Clearing the flags and then gaining focus must bring them back, so the bars stay hidden
        // after a swipe.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
    }

    // 6
    @Test public void doubleBackQuitsWithinThreeSeconds() {
        start();
        // First press only arms the exit and shows the toast; after 3 s the arm has lapsed, so the
        // next press arms again.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        assertEquals("Press Back again to exit ScreenPilot", ShadowToast.getTextOfLatestToast());
        idle(3);                                                         // too late: re-arms
        // The toast follows the default locale at press time; the finally block restores US so
        // later tests are unaffected.
        Locale.setDefault(Locale.FRENCH);
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertFalse(activity.isFinishing());
            assertEquals("Appuyez de nouveau sur Retour pour quitter ScreenPilot", ShadowToast.getTextOfLatestToast());
            // A press 2 s after arming is within the window, so it finishes the activity.
            idle(2);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertTrue(activity.isFinishing());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    // 7
    @Test public void bridgeVersionIsTheManifestVersionCode() throws Exception {
        start();
        // 1 is also the code the default version document carries, which is why no update runs by
        // default.
        assertEquals(1, bridge("version"));
    }

    // 8
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    @Test public void captureSendsAScaledJpegToThePageWithTheKeyOnly() throws Exception {
        // Native graphics and a 1920x1080 mdpi screen give the window real pixels to capture.
        start();
        String key = finishPlayer();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // A wrong key must produce no script at all.
        bridge("capture", "wrong", "x");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(js, shadowOf(web).getLastEvaluatedJavascript());

        // The id comes back as 'shot1_a-', with every character other than letters, digits, '_'
        // and '-' dropped; the 1920x1080 window arrives scaled by 2/3 to 1280x720.
        bridge("capture", key, "shot<1>_a-';");
        shadowOf(Looper.getMainLooper()).idle();
        Matcher m = Pattern.compile("window.__msNativeShot&&window.__msNativeShot\\('shot1_a-','([^']+)'\\);")
                .matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(m.matches());
        byte[] jpeg = Base64.decode(m.group(1), Base64.NO_WRAP);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1280, shot.getWidth());
        assertEquals(720, shot.getHeight());
    }

    @Test public void captureOfAWindowWithNoSizeReportsFailure() throws Exception {
        // create() alone never lays the window out, so it has no size and the callback gets an
        // empty image string.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        web = (WebView) root().getChildAt(1);
        bridge("capture", finishPlayer(), "id");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__msNativeShot&&window.__msNativeShot('id','');", shadowOf(web).getLastEvaluatedJavascript());
    }

    // 9
    @Test public void restartWithTheKeyRecreatesTheActivity() throws Exception {
        start();
        String key = finishPlayer();
        bridge("restart", "wrong");
        // The cast passes one null argument instead of a null varargs array.
        bridge("restart", (Object) null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, controller.get());
        bridge("restart", key);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
    }

    // 10
    /** A device without a usable WebView: creating one throws. */
    @Implements(WebView.class)
    public static class ShadowMissingWebView {
        /**
         * Robolectric runs this in place of the constructor, so MainActivity's WebView creation
         * throws.
         */
        @Implementation protected void __constructor__(Context context) {
            throw new IllegalStateException("no WebView installed");
        }
    }

    @Config(shadows = ShadowMissingWebView.class)
    @Test public void withoutAWebViewSaysSoAndStillUpdates() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Only the status text is added when the WebView cannot be built.
        assertEquals(1, root().getChildCount());
        assertEquals(text(R.string.no_webview), ((TextView) root().getChildAt(0)).getText().toString());
        awaitUpdater();
        assertTrue(served.contains("/version.json"));
    }

    // 11
    /** Robolectric's session drops what is written; this one also keeps it. */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowKeepingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric creates shadow instances itself; the install test resets it
         * first.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        @Implementation @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                // FilterOutputStream routes array writes through write(int) one byte at a time, so
                // Updater's single write(apk) is captured whole.
                @Override public void write(int b) { written.write(b); }
            };
        }
    }

    @Config(shadows = ShadowKeepingSession.class)
    @Test public void newerVersionIsDownloadedAndCommittedToThePackageInstaller() throws Exception {
        ShadowKeepingSession.written.reset();
        // versionCode 2 exceeds the installed 1, so Updater downloads the APK and commits it.
        versionDoc = "{\"versionCode\": 2, \"url\": \"app.apk\"}";
        start();
        awaitUpdater();
        assertArrayEquals(APK, ShadowKeepingSession.written.toByteArray());
        assertTrue(installCommitted());
    }

    @Test public void sameVersionOrNoServerLeavesTheAppAlone() throws Exception {
        start();
        awaitUpdater();
        assertTrue(served.contains("/version.json"));
        assertFalse(served.contains("/app.apk"));
        // No session was created, so nothing reached the installer.
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        // With the server gone, the recreated activity's update check fails to connect; the
        // failure is swallowed, and the app keeps running without a commit.
        server.stop(0);
        controller.recreate();
        awaitUpdater();
        assertFalse(controller.get().isFinishing());
        assertFalse(installCommitted());
    }
}
