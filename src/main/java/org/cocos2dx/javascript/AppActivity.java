/*
 * Hosts the cocos2d-x engine activity and layers at most one web game view on top of it. onCreate
 * publishes the activity through the static app and NativeAPI.appActivity fields, shares one
 * scheduled pool of four threads (created only if none exists yet) with the local and unzip
 * caches, and sets up the image, voice and plugin helpers. Permission results are routed by
 * request code: 3 goes to GpsLocator and VoiceRecorder's own code goes to its instance.
 * openWebview closes any previous view first, so wrapper holds the only web game shown; webview()
 * and currentWrapperWebView() both return it, or null when none is open.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.alrivo.CacheManager;
import com.alrivo.GpsLocator;
import com.alrivo.ImageSaver;
import com.alrivo.JsBridge;
import com.alrivo.NativeAPI;
import com.alrivo.Unzipper;
import com.alrivo.VoiceRecorder;
import com.elravik.framework.PluginWrapper;

import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The hall: the cocos2d-x activity that wires the native helpers and shows web games above the
 * engine's view.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Overwritten by each onCreate, so it points at the most recently created activity even while
     * an older one still exists.
     */
    public static AppActivity app;
    /**
     * The web game currently shown, or null before the first openWebview and after closeWebview.
     */
    private WebviewWrapper wrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        NativeAPI.appActivity = this;
        // A later onCreate reuses the executor already stored in NativeAPI instead of making a new
        // pool.
        if (NativeAPI.executor == null)
            NativeAPI.executor = Executors.newScheduledThreadPool(4);
        // Both caches get the same executor; Unzipper also gets the private gameFiles directory,
        // which getDir creates if it is missing.
        ManagerLocal.initCache(NativeAPI.executor);
        Unzipper.initCache(NativeAPI.executor, getDir("gameFiles", Context.MODE_PRIVATE));
        // The new helper objects are not stored here; the voice recorder is reached later as
        // VoiceRecorder.INSTANCE.
        new ImageSaver(this);
        new VoiceRecorder(this);
        PluginWrapper.init(this);
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 3 is the location request; any code other than 3 and
        // VoiceRecorder.REQUEST_CODE is handled only by the super call.
        if (requestCode == 3)
            GpsLocator.onRequestPermissionsResult(permissions, grantResults);
        else if (requestCode == VoiceRecorder.REQUEST_CODE)
            VoiceRecorder.INSTANCE.onRequestPermissionsResult(grantResults);
    }

    public WebviewWrapper webview() {
        return wrapper;
    }

    public WebviewWrapper currentWrapperWebView() {
        return wrapper;
    }

    /** Shows a web game over the hall, serving it from the resource cache when game is not null. */
    public void openWebview(String url, CacheManager.Game game) {
        // Closing first keeps a single overlay: the old view is detached and destroyed before the
        // new one is added.
        closeWebview();
        wrapper = new WebviewWrapper(this, game);
        // addContentView stacks the wrapper above the engine's existing content, filling the
        // window.
        addContentView(wrapper, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With a game, the URL is rewritten by game.toLocalUrl before loading, and the page's
        // requests then pass through the interceptor set in the wrapper.
        wrapper.webView.loadUrl(game != null ? game.toLocalUrl(url) : url);
    }

    public void closeWebview() {
        if (wrapper != null) {
            ((ViewGroup) wrapper.getParent()).removeView(wrapper);
            wrapper.webView.destroy();
            // Clearing the field makes a second close do nothing and lets webview() report that no
            // game is open.
            wrapper = null;
        }
    }

    /**
     * A frame holding the game's WebView at full size plus a wrap-sized Hall button, which is
     * added after the WebView and so is drawn above it, in the top-left corner.
     */
    public class WebviewWrapper extends FrameLayout {
        public final WebView webView;
        public final Button backButton;

        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
        WebviewWrapper(Activity activity, final CacheManager.Game game) {
            super(activity);
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            // The bridge object is exposed to page scripts under the name JsBridge, and it is
            // fetched back by that name from the WebView.
            webView.addJavascriptInterface(new JsBridge(activity), "JsBridge");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Returning null lets the WebView fetch the request itself; that happens for
                    // every request when there is no game and for any request the game's cache
                    // answers with null.
                    if (game == null)
                        return null;
                    CacheManager.Response response = game.interceptRequest(request.getMethod(), request.getUrl().toString());
                    if (response == null)
                        return null;
                    // The reason phrase is always "OK", whatever status the cache reports.
                    return new WebResourceResponse(response.contentType, response.encoding, response.status, "OK", response.headers, response.stream);
                }
            });
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            backButton = new Button(activity);
            backButton.setText("Hall");
            // Leaving the game is handed to NativeAPI.checkBackToHall instead of closing the view
            // here.
            backButton.setOnClickListener(v -> NativeAPI.checkBackToHall());
            addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Sets the activity's requested orientation and returns the value read back from the
         * activity right afterwards.
         */
        public int setOrientation(int orientation) {
            setRequestedOrientation(orientation);
            return getRequestedOrientation();
        }
    }
}
