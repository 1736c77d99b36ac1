/*
 * Drives recording, file handling and playback the way a web page would, through the JsBridge
 * exposed by a fresh web game in each test. Results come back as scripts calling onRecordInfo or
 * onPlayInfo with one JSON string, and the expected text is built with JSONObject.quote so it
 * matches whatever quotes a file name holds. Robolectric's ShadowMediaPlayer treats every source
 * as a 3000 ms clip, and the main looper is idled for set times to move playback forward. A
 * nanoTime id is added to every file name, so tests sharing VoiceRecorder.dir do not touch each
 * other's files.
 */
package com.alrivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** The web page's recording and playback jobs, through the JsBridge its WebView registered. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private AppActivity activity;
    private ShadowWebView page;
    private JsBridge bridge;
    /**
     * JUnit builds a new instance for each test, so each test gets its own id and file names.
     */
    private final String id = Long.toString(System.nanoTime());

    @Before
    public void openWebGame() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NativeAPI.openWebview("http://127.0.0.1/voice.html", "voice-" + id);
        page = shadowOf(activity.webview().webView);
        bridge = (JsBridge) page.getJavascriptInterface("JsBridge");
        // The device's decoder: any file set as source is a 3-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private void awaitPage(String js) throws InterruptedException {
        GpsLocatorTest.await(() -> js.equals(page.getLastEvaluatedJavascript()));
        assertEquals(js, page.getLastEvaluatedJavascript());
    }

    private static String record(String state, String fn) {
        // Expected record event; for example state recording with fn a1.m4a gives onRecordInfo
        // with {"state":"recording","fn":"a1.m4a"} as one quoted string.
        return recordInfo("{\"state\":\"" + state + "\",\"fn\":\"" + fn + "\"}");
    }

    private static String recordInfo(String json) {
        return "bk.elravik.onRecordInfo(" + JSONObject.quote(json) + ")";
    }

    /** The script that hands json to the page as one string, whatever quotes it holds. */
    private static String playInfo(String json) {
        return "bk.elravik.onPlayInfo(" + JSONObject.quote(json) + ")";
    }

    /**
     * duration is always 3000 because of the media info provider set in openWebGame.
     */
    private static String play(String state, int current, String fn) {
        return playInfo("{\"state\":\"" + state + "\",\"current\":" + current
                + ",\"duration\":3000,\"fn\":\"" + fn + "\"}");
    }

    /**
     * Writes the bytes straight into the recorder's folder, so listing, deleting and playback need
     * no real recording.
     */
    private String clip(String name, byte[] bytes) throws Exception {
        String fn = name + id + ".m4a";
        Files.write(new File(VoiceRecorder.dir, fn).toPath(), bytes);
        return fn;
    }

    @Test
    public void recordAsksForTheMicThenStopsOnRequestOrByItself() throws Exception {
        String first = "a" + id + ".m4a", second = "b" + id + ".m4a";
        // The second argument is a limit; the later call with 1 must end its recording without
        // stopRecord.
        bridge.recordTo(first, 60);
        // The microphone permission is not held yet, so recordTo must request RECORD_AUDIO under
        // VoiceRecorder.REQUEST_CODE.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(VoiceRecorder.REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(VoiceRecorder.REQUEST_CODE, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the pending recording starts without a second recordTo call.
        awaitPage(record("recording", first));
        bridge.stopRecord(first);
        awaitPage(record("recorded", first));

        bridge.recordTo(second, 1);
        awaitPage(record("recording", second));
        // There is no stopRecord here: the short limit must end the recording by itself.
        awaitPage(record("recorded", second));
    }

    @Test
    public void listReportsTheRecordingsAndDeleteRemovesOne() throws Exception {
        String first = clip("a", new byte[]{1}), second = clip("b", new byte[]{2});
        bridge.listAllFilesAudio();
        // Read at once without waiting and checked only for containing both names, so the listing
        // order does not matter.
        String list = page.getLastEvaluatedJavascript();
        assertTrue(list, list.startsWith("bk.elravik.onRecordInfo(\"{\\\"state\\\":\\\"list\\\",\\\"files\\\":["));
        assertTrue(list, list.contains("\\\"" + first + "\\\"") && list.contains("\\\"" + second + "\\\""));

        bridge.deleteAudio(first);
        awaitPage(record("deleted", first));
        assertFalse(new File(VoiceRecorder.dir, first).exists());
        assertTrue(new File(VoiceRecorder.dir, second).exists());
    }

    @Test
    public void audioDataGoesToThePageAsBase64AndComesBackIntoTheVoiceDir() throws Exception {
        // Includes bytes above 0x7F, so both negative byte values and the base64 round trip are
        // covered.
        byte[] bytes = {0, 1, 2, (byte) 0xfa, (byte) 0xbe, 'v'};
        String fn = "c'" + id + ".m4a"; // a quote in the name reaches the page as it is
        bridge.saveAudioData(fn, bytes);
        awaitPage(record("saved", fn));
        assertArrayEquals(bytes, Files.readAllBytes(new File(VoiceRecorder.dir, fn).toPath()));

        bridge.reqAudioData(fn);
        // The data comes back as base64 without line breaks, inside the same quoted JSON form as
        // the other record events.
        awaitPage(recordInfo("{\"state\":\"data\",\"fn\":\"" + fn + "\",\"data\":\""
                + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}"));
    }

    @Test
    public void playPreparesOrPlaysThenPauseResumeSeekAndVolumeActOnIt() throws Exception {
        String fn = clip("it's", new byte[]{3}); // a quote in the name reaches the page as it is
        // Position -1 only prepares the clip; 0 then starts it from the beginning.
        bridge.cancelAndPlayAudio(fn, -1);
        awaitPage(play("prepared", 0, fn));
        bridge.cancelAndPlayAudio(fn, 0);
        awaitPage(play("playing", 0, fn));

        bridge.seekAndStartAudio(2000);
        // Checked by prefix, since the position reported right after a seek is not asserted.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("bk.elravik.onPlayInfo(\"{\\\"state\\\":\\\"playing\\\""));
        // 500 ms of looper time after seeking to 2000 puts the shadow player at 2500, the position
        // pause must then report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        bridge.pauseAudio();
        awaitPage(play("prepared", 2500, fn));
        bridge.resumeAudio();
        awaitPage(play("playing", 2500, fn));

        bridge.setVolumeAudio(0.5f);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Half of the music stream's maximum, truncated to int; for example a maximum of 15 gives
        // 7.
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void completionReportsDoneThenPauseAndAMissingFileReportErrors() throws Exception {
        String fn = clip("d", new byte[]{4});
        bridge.cancelAndPlayAudio(fn, 0);
        awaitPage(play("playing", 0, fn));
        // Idling the full 3000 ms runs the clip to its end, which must report done without current
        // or duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        awaitPage(playInfo("{\"state\":\"done\",\"fn\":\"" + fn + "\"}"));

        bridge.pauseAudio();
        // After completion nothing is playing, so pause reports an error whose sreason holds the
        // exception's class and message.
        awaitPage(playInfo("{\"state\":\"error\",\"sreason\":"
                + "\"java.lang.Exception:not playing, so can not pause\"}"));

        String missing = "missing" + id + ".m4a";
        bridge.cancelAndPlayAudio(missing, 0);
        // A missing file is reported at once, so the last script is read without waiting; it must
        // name FileNotFoundException and the file.
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("bk.elravik.onPlayInfo(\"{\\\"state\\\":\\\"error\\\",\\\"sreason\\\":\\\"java.io.FileNotFoundException:"));
        assertTrue(js, js.contains(missing));
    }
}
