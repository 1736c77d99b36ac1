package com.alrivo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.concurrent.ScheduledExecutorService;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Static calls between the hall's JavaScript, the web game and the native helpers.
 */
public class NativeAPI {
    /**
     * Every method posts through appActivity, so it has to be set before the first call from
     * JavaScript.
     */
    public static AppActivity appActivity;
    /**
     * VoiceRecorder schedules the automatic stop of a recording on this executor.
     */
    public static ScheduledExecutorService executor;

    /**
     * Called by the hall's JavaScript: opens url in a web game over the hall. When name is a game
     * bound in the resource cache (ManagerLocal.downloadToLocal), the game is served from there.
     */
    public static void openWebview(final String url, final String name) {
        // When no entry is found, game stays null and url opens without the cache.
        CacheManager.ResourceEntry entry = CacheManager.findEntry(name);
        final CacheManager.Game game = entry != null ? entry.game : null;
        appActivity.runOnUiThread(() -> appActivity.openWebview(url, game));
    }

    /** Runs js in the open web game. */
    public static void eval(final String js) {
        appActivity.runOnUiThread(() -> {
            // When webview() gives null, the js is dropped and nothing is reported.
            AppActivity.WebviewWrapper wrapper = appActivity.webview();
            if (wrapper != null)
                wrapper.webView.evaluateJavascript(js, null);
        });
    }

    /** Runs js in the hall, on the GL thread. */
    public static void evalGL(final String js) {
        appActivity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(js));
    }

    /**
     * Hides the web game's back button; with no web game open (webview() null) it does nothing.
     */
    public static void closeFloatWindow() {
        appActivity.runOnUiThread(() -> {
            AppActivity.WebviewWrapper wrapper = appActivity.webview();
            if (wrapper != null)
                wrapper.backButton.setVisibility(View.GONE);
        });
    }

    /**
     * Only Yes leads to confirmedBackToHall; No just closes the dialog.
     */
    public static void checkBackToHall() {
        appActivity.runOnUiThread(() -> new AlertDialog.Builder(appActivity)
                .setMessage("Back to the hall?")
                .setPositiveButton("Yes", (DialogInterface dialog, int which) -> confirmedBackToHall())
                .setNegativeButton("No", null)
                .show());
    }

    public static void confirmedBackToHall() {
        appActivity.runOnUiThread(() -> {
            appActivity.closeWebview();
            // evalGL posts again to the GL thread, so the hall's handler runs after closeWebview
            // has returned.
            evalGL("bk.alert.onBackToHall();");
        });
    }
}
