/*
 * Robolectric tests start `AppActivity`, open a game page the way the hall's JavaScript does, and
 * check what the app builds and how it reacts. `open` and `idle` set up each case, and `fetch`
 * asks the page's `WebViewClient` for a resource directly. `awaitHallScript` polls the `ShadowLog`
 * entries that the Cocos bridge writes for each script sent to the hall. The `activity` field is
 * set anew by each test, while `AppActivity.app` and `Cocos2dxWebViewHelper.webViews` are static,
 * so a test that changes them must put them back.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alrivo.JsBridge;
import com.alrivo.NativeAPI;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxWebView;
import org.cocos2dx.lib.Cocos2dxWebViewHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

/** Web games over the hall: opened by the hall's NativeAPI call, driven by the page through JsBridge. */
@RunWith(RobolectricTestRunner.class)
public class WebGameTest {
    /**
     * A fresh folder is made for each test and deleted after it; the cache test serves it over
     * HTTP.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppActivity activity;

    /** Starts the hall and opens url as the hall's JavaScript does; returns the page's bridge. */
    private JsBridge open(String url, String name) {
        // `setup()` runs the whole start-up lifecycle, so the hall's content view exists before a
        // game is opened on it.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NativeAPI.openWebview(url, name);
        // Runs anything the open call posted to the main looper before the wrapper is read.
        idle();
        // The lookup gives the object registered with `addJavascriptInterface` under `"JsBridge"`,
        // or null if none was.
        return (JsBridge) shadowOf(activity.webview().webView).getJavascriptInterface("JsBridge");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) until the hall's JavaScript got script n times. */
    private static void awaitHallScript(String script, int n) throws InterruptedException {
        // The wait is bounded at 600 rounds of 50 ms, about 30 seconds, plus the time spent
        // idling.
        for (int i = 0; i < 600; i++) {
            idle();
            // Only exact matches count, and the count includes earlier sends in the same test, so
            // a second close must wait for 2.
            if (ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream().filter(l -> l.msg.equals(script)).count() >= n)
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("hall never got " + script + " x" + n);
    }

    private static WebResourceResponse fetch(WebView view, String url) {
        // The request is a bare GET for a sub-resource with no headers, which is enough for the
        // client to decide from the URL.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // A null result means the client does not intercept, so the WebView would load the URL
        // from the network.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
    }

    @Test
    public void opensTheGameOverTheHallFromTheNetwork() {
        String url = "http://127.0.0.1:9/game/index.html?token=t&gamecode=g";
        JsBridge bridge = open(url, "not-bound");
        AppActivity.WebviewWrapper wrapper = AppActivity.app.webview();
        assertSame(wrapper, AppActivity.app.currentWrapperWebView());
        // The wrapper goes straight into the content frame, beside the engine's frame.
        assertSame(activity.findViewById(android.R.id.content), wrapper.getParent());
        assertEquals(url, shadowOf(wrapper.webView).getLastLoadedUrl());
        assertNotNull(bridge);
        // Nothing was downloaded under this name here, so requests for the page are not
        // intercepted.
        assertNull(fetch(wrapper.webView, url));
    }

    @Test
    public void cachedGameLoadsFromTheCacheFolder() throws Exception {
        // `nanoTime` keeps the name, and so its cache folder, apart from other runs.
        String name = "cached" + System.nanoTime();
        File root = tmp.newFolder("web", name);
        String index = "<html>" + name + "</html>", js = "var game='" + name + "';";
        Files.write(new File(root, "index.html").toPath(), index.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "main.js").toPath(), js.getBytes(StandardCharsets.UTF_8));
        // the /game.zip line (never served) is larger than the files, so they download one by one
        Files.write(new File(root, "ListDocuments.txt").toPath(), ("v1\n" + md5(index) + "," + index.length() + ",text/html,utf-8,/index.html\n"
                + md5(js) + "," + js.length() + ",application/javascript,utf-8,/main.js\n"
                + md5("zip") + ",100000,application/zip,,/game.zip\n").getBytes(StandardCharsets.UTF_8));
        // The server's root is the temporary folder, so `/web/<name>/...` maps to the files
        // written above.
        HttpServer server = ManagerLocalTest.serve(tmp.getRoot());
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/web/" + name;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        try {
            // The download runs in the background; the hall's `onDownloadDone` script for this
            // name marks its end.
            ManagerLocal.downloadToLocal(name, "v1", base);
            awaitHallScript("bk.alert.onDownloadDone(\"" + name + "\");", 1);
        } finally {
            // Stopping the server in `finally` frees the port even if the wait fails, and after
            // this any content that loads can only come from the cache.
            server.stop(0);
        }
        NativeAPI.openWebview(base + "/index.html?token=t&gamecode=g", name);   // the server is gone: all from the cache
        WebView view = activity.webview().webView;
        String local = shadowOf(view).getLastLoadedUrl();
        File game = new File(activity.getDir("gameFiles", 0), "web_" + name);
        // The page goes to `web_<name>` under the app's `gameFiles` directory, with the query
        // string kept.
        assertEquals("file://" + game + "/index.html?token=t&gamecode=g", local);
        assertEquals(index, new String(Files.readAllBytes(new File(Uri.parse(local).getPath()).toPath()), StandardCharsets.UTF_8));
        // A sub-resource under the same base is answered from the cache with status 200.
        WebResourceResponse r = fetch(view, base + "/main.js");
        assertEquals(200, r.getStatusCode());
        assertEquals(js, new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String md5(String s) throws Exception {
        // `BigInteger` with signum 1 reads the digest as positive, and `%032x` keeps the leading
        // zeros, so a digest starting with byte `0x0a` prints as `"0a..."`.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void bridgeEchoesTurnsTheScreenAndOpensUrls() {
        JsBridge bridge = open("http://127.0.0.1:9/g/index.html?a=1", "not-bound");
        assertEquals("hello", bridge.echo("hello"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, bridge.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Robolectric records the `ACTION_VIEW` intent rather than launching a browser, so it can
        // be read back.
        bridge.openURL("https://example.org/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/help", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void backToHallHidesTheButtonAsksAndCloses() throws Exception {
        JsBridge bridge = open("http://127.0.0.1:9/g/index.html?a=1", "not-bound");
        assertEquals(0, bridge.hideButtonBackToHall());
        assertEquals(View.GONE, activity.webview().backButton.getVisibility());

        // With 1 a dialog asks first, and the negative button leaves the game open.
        bridge.backToHall(1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(activity.webview());
        bridge.backToHall(1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(activity.webview());
        awaitHallScript("bk.alert.onBackToHall();", 1);

        NativeAPI.openWebview("http://127.0.0.1:9/g/index.html?a=2", "not-bound");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame holds the engine's frame plus the new wrapper.
        assertEquals(2, content.getChildCount());
        // With 3 the game closes at once, with no dialog and no idling needed.
        bridge.backToHall(3);
        assertNull(activity.webview());
        assertEquals(1, content.getChildCount());
        awaitHallScript("bk.alert.onBackToHall();", 2);
    }

    @Test
    public void evalRunsTheScriptInTheOpenGame() {
        open("http://127.0.0.1:9/g/index.html?a=1", "not-bound");
        WebView view = activity.webview().webView;
        // The script reaches the open game's WebView through `evaluateJavascript` once the main
        // looper runs.
        NativeAPI.eval("bk.elravik.onLocation('{}');");
        idle();
        assertEquals("bk.elravik.onLocation('{}');", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void keyboardShortensTheGameAndTheEngineWebViewsAndRestoresThem() {
        open("http://127.0.0.1:9/g/index.html?a=1", "not-bound");
        // Child 0 is the engine's frame, set as the content view before any game wrapper is added.
        FrameLayout engine = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Cocos2dxWebView popup = new Cocos2dxWebView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
        lp.topMargin = 40;
        engine.addView(popup, lp);
        // Registering under id 41 makes the layout code treat the popup as an engine WebView;
        // `finally` removes it, since the map is static and later tests would still see it.
        Cocos2dxWebViewHelper.webViews.put(41, popup);
        try {
            View root = engine.getRootView();
            idle();
            int full = root.getHeight();
            assertEquals(full, activity.webview().getHeight());
            ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
            // With a 470-pixel root the keyboard is 117 + 120 = 237, so the display shrinks to
            // 233.
            int keyboard = full / 4 + 120;
            display.setHeight(full - keyboard);   // the visible display frame above the keyboard
            engine.requestLayout();
            idle();
            assertEquals(full - keyboard, activity.webview().getHeight());
            // In that case the popup's 40-pixel top margin is folded into its height and the
            // keyboard's height is taken off: 300 - 237 + 40 = 103, with the margin set to 0.
            assertEquals(300 - keyboard + 40, lp.height);
            assertEquals(0, lp.topMargin);
            display.setHeight(full - keyboard - 50);   // a suggestion bar opens above the keyboard
            engine.requestLayout();
            idle();
            // The extra 50 pixels come off the popup as well: 103 - 50 = 53.
            assertEquals(300 - keyboard - 50 + 40, lp.height);
            display.setHeight(full);
            engine.requestLayout();
            idle();
            assertEquals(full, activity.webview().getHeight());
            // Back at full height, the height and margin saved before the keyboard opened are
            // restored.
            assertEquals(300, lp.height);
            assertEquals(40, lp.topMargin);
        } finally {
            Cocos2dxWebViewHelper.webViews.remove(41);
        }
    }
}
