/*
 * Exposes native functions to JavaScript running in a WebView through @JavascriptInterface
 * methods. These cover echo, screen orientation, location updates, opening links, returning to the
 * hall, and audio recording and playback. WebView calls these methods on a background thread, so
 * most audio calls are posted with runOnUiThread to private static helpers. Those helpers forward
 * to the VoiceRecorder and VoicePlayer singletons. Volume and seek values are first written to
 * VoicePlayer's static fields, and the posted task then applies them.
 */
package com.alrivo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.cocos2dx.javascript.AppActivity;

public class JsBridge {
    private Activity activity;

    public JsBridge(Activity act) {
        activity = act;
    }

    @JavascriptInterface
    public String echo(String str) {
        // Returns a copy of the input after logging it; a null str throws NullPointerException
        // here.
        String res = new String(str);
        Log.i("JScallNative", "echo called by webview js:" + res);
        return res;
    }

    @JavascriptInterface
    public int setOrientation(int orientation) {
        return AppActivity.app.currentWrapperWebView().setOrientation(orientation);
    }

    @JavascriptInterface
    public void reqLocation() {
        GpsLocator.startLocation();
    }

    @JavascriptInterface
    public void stopLocation() {
        GpsLocator.stopUpdates();
    }

    @JavascriptInterface
    public void openURL(String url) {
        // Clearing the component and selector keeps the intent implicit, so only ACTION_VIEW with
        // the browsable category decides which app handles the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        // Starts from NativeAPI.appActivity rather than from the activity this bridge holds.
        NativeAPI.appActivity.startActivity(intent);
    }

    @JavascriptInterface
    public int hideButtonBackToHall() {
        Log.i("JScallNative", "webview js is calling backToHall");
        NativeAPI.closeFloatWindow();
        // Always returns 0 once the float window is closed.
        return 0;
    }

    @JavascriptInterface
    public void backToHall(int type) {
        Log.i("JScallNative", "webview js is calling backToHall:" + type);
        // Type 1 calls checkBackToHall and type 3 calls confirmedBackToHall; every other value
        // only logs.
        if (type == 1) {
            NativeAPI.checkBackToHall();
        } else if (type == 3) {
            NativeAPI.confirmedBackToHall();
        }
    }

    @JavascriptInterface
    public void listAllFilesAudio() {
        activity.runOnUiThread(JsBridge::listAllFiles);
    }

    private static void listAllFiles() {
        VoiceRecorder.INSTANCE.listAllFiles();
    }

    @JavascriptInterface
    public void deleteAudio(String fileName) {
        activity.runOnUiThread(() -> deleteAudioFile(fileName));
    }

    private static void deleteAudioFile(String fileName) {
        VoiceRecorder.INSTANCE.delete_do(fileName);
    }

    @JavascriptInterface
    public void stopRecord(String fileName) {
        activity.runOnUiThread(() -> stopRecording(fileName));
    }

    @JavascriptInterface
    public void recordTo(String fileName, int expireSeconds) {
        activity.runOnUiThread(() -> recordAudioTo(fileName, expireSeconds));
    }

    private static void recordAudioTo(String fileName, int expireSeconds) {
        VoiceRecorder.INSTANCE.recordTo_do(fileName, expireSeconds);
    }

    @JavascriptInterface
    public void pauseAudio() {
        activity.runOnUiThread(JsBridge::pausePlaying);
    }

    @JavascriptInterface
    public void resumeAudio() {
        activity.runOnUiThread(JsBridge::resumePlaying);
    }

    @JavascriptInterface
    public void setVolumeAudio(float value) {
        // The posted applyVolume reads whatever VoicePlayer.volume holds when it runs, so if
        // several calls queue up, each applies the latest value.
        VoicePlayer.volume = value;
        activity.runOnUiThread(JsBridge::applyVolume);
    }

    @JavascriptInterface
    public void seekAndStartAudio(long value) {
        // Same pattern as volume: the posted seekAndStart reads VoicePlayer.position at run time.
        VoicePlayer.position = value;
        activity.runOnUiThread(JsBridge::seekAndPlayAudio);
    }

    @JavascriptInterface
    public void cancelAndPlayAudio(String fileName, long seek) {
        // Passes the file and start offset straight to VoicePlayer.play on the UI thread.
        activity.runOnUiThread(() -> playAudio(fileName, seek));
    }

    private static void playAudio(String fileName, long seek) {
        VoicePlayer.INSTANCE.play(fileName, seek);
    }

    private static void applyVolume() {
        VoicePlayer.INSTANCE.applyVolume();
    }

    private static void stopRecording(String fileName) {
        VoiceRecorder.INSTANCE.stopRecord_do(fileName);
    }

    private static void pausePlaying() {
        VoicePlayer.INSTANCE.pause();
    }

    private static void resumePlaying() {
        VoicePlayer.INSTANCE.resume();
    }

    private static void seekAndPlayAudio() {
        VoicePlayer.INSTANCE.seekAndStart();
    }

    @JavascriptInterface
    public void reqAudioData(String fileName) {
        // Unlike the other audio calls, this and saveAudioData run directly on the calling thread
        // without runOnUiThread.
        VoiceRecorder.reqAudioData(fileName);
    }

    @JavascriptInterface
    public void saveAudioData(String fileName, byte[] data) {
        VoiceRecorder.saveAudioData(fileName, data);
    }
}
