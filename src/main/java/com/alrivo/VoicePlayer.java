/*
 * Plays an audio file from VoiceRecorder.dir through one shared MediaPlayer and reports each state
 * change to JavaScript as a quoted JSON string. play resets the player and stores fileName,
 * position and autoPlay in static fields, then prepares asynchronously. onPrepared reads those
 * fields and either starts, seeks and starts, or only reports "prepared". pause, resume and
 * applyVolume act on the same player afterwards, and the started and paused flags decide what
 * stop, pause and resume may do.
 */
package com.alrivo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class VoicePlayer implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * play(fn, position)  reportState()   onPrepared  onCompletion
     *                                          |
     *                                seekTo -  +  - player.start
     */
    static VoicePlayer INSTANCE = new VoicePlayer();
    /**
     * Playback offset in milliseconds. play sets it and pause updates it. A negative value passed
     * to play means prepare without starting.
     */
    static long position;
    /**
     * Set by play to position >= 0 and read in onPrepared to decide whether to start.
     */
    static boolean autoPlay;
    /**
     * True only after a start since the last reset. It guards the stop call in play and is cleared
     * by play and onError.
     */
    static boolean started;
    static int streamType = AudioManager.STREAM_MUSIC;
    /**
     * Zero until onPrepared reads getDuration for the current file.
     */
    static long duration;
    static String fileName;
    /**
     * Fraction of the stream's maximum, used by applyVolume. For example 0.5 with a maximum of 15
     * gives 7.5, truncated to 7.
     */
    static float volume;

    private static MediaPlayer player;

    /**
     * play("a", -1) prepares and reports "prepared". play("a", 0) starts from the beginning.
     * play("a", 3000) seeks to 3000 ms and then starts. A missing file or a failing reset or
     * setDataSource is reported as state "error" with the exception's class and message.
     */
    public void play(String fileName, long position) {
        boolean isStart = position >= 0;
        try {
            if (player == null) {
                player = new MediaPlayer();
                player.setOnErrorListener(this);
                player.setOnCompletionListener(this);
                player.setOnPreparedListener(this);
            }
            // stop is called only after a start has succeeded since the last reset. reset then
            // returns the player to idle so a new data source can be set.
            if (started)
                player.stop();
            player.reset();
            started = false;
            paused = false;
            duration = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                player.setAudioAttributes(attrs);
            } else
                player.setAudioStreamType(streamType);
            VoicePlayer.autoPlay = isStart;
            VoicePlayer.position = position;
            VoicePlayer.fileName = fileName;
            FileInputStream fis = new FileInputStream(new File(VoiceRecorder.dir, fileName));
            try {
                // The stream is closed in finally, so it is released even when setDataSource
                // throws.
                player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            // prepareAsync returns at once, and playback continues in onPrepared.
            player.prepareAsync();
        } catch (Throwable throwable) {
            reportError(throwable);
        }
    }


    /**
     * Set by pause and cleared by resume and play. resume refuses to run unless it is set.
     */
    private static boolean paused;

    private static void reportError(Throwable throwable) {
        throwable.printStackTrace();
        try {
            JSONObject info = new JSONObject();
            info.put("state", "error");
            info.put("sreason", throwable.getClass().getName() + ":" + throwable.getMessage());
            dispatchInfo(info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONObject.quote turns the JSON into a JavaScript string literal with quotes and backslashes
     * escaped. When VoiceRecorder.toJS is false, the call is only logged.
     */
    private static void dispatchInfo(JSONObject info) {
        String js = "bk.elravik.onPlayInfo(" + JSONObject.quote(info.toString()) + ")";
        if (VoiceRecorder.toJS) {
            NativeAPI.eval(js);
        } else {
            Log.i("VoicePlayer", js);
        }
    }

    /**
     * "prepared" is also sent after pause, so JavaScript sees a paused player the same way as a
     * prepared but unstarted one.
     */
    private static void reportState(boolean isPlaying) {
        try {
            JSONObject info = new JSONObject();
            info.put("state", isPlaying ? "playing" : "prepared");
            info.put("current", player.getCurrentPosition());
            info.put("duration", duration);
            info.put("fn", fileName);
            dispatchInfo(info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The player itself is set to full volume, and loudness is set through the system volume of
     * streamType, which affects other sound on that stream as well. Flag 0 shows no volume UI.
     */
    void applyVolume() {
        if (player != null) {
            player.setVolume(1f, 1f);
        }
        AudioManager audioManager =
                (AudioManager) VoiceRecorder.activity.getSystemService(Context.AUDIO_SERVICE);
        int streamMaxVolume = audioManager.getStreamMaxVolume(streamType);
        float targetVolume = streamMaxVolume * volume;
        audioManager.setStreamVolume(streamType, (int) targetVolume, 0);
    }

    /**
     * The exception sends a not-playing pause to reportError, so JavaScript receives an "error"
     * event instead of nothing. The saved position is what a later seek would use.
     */
    void pause() {
        try {
            if (player == null || !player.isPlaying())
                throw new Exception("not playing, so can not pause");
            player.pause();
            paused = true;
            position = player.getCurrentPosition();
            reportState(false);
        } catch (Throwable throwable) {
            reportError(throwable);
        }
    }

    void resume() {
        try {
            if (player == null || !paused)
                throw new Exception("not in pause state, so can not resume");
            player.start();
            paused = false;
            reportState(true);
        } catch (Throwable throwable) {
            reportError(throwable);
        }
    }

    /**
     * started is set only after start returns, so a start that throws leaves it false.
     */
    public void seekAndStart() {
        try {
            player.seekTo((int) position);
            player.start();
            reportState(true);
            started = true;
        } catch (Throwable throwable) {
            reportError(throwable);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            JSONObject info = new JSONObject();
            info.put("state", "done");
            info.put("fn", fileName);
            dispatchInfo(info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            player.reset();
            started = false;
            JSONObject info = new JSONObject();
            info.put("state", "error");
            info.put("what", what);
            info.put("extra", extra);
            info.put("fn", fileName);
            dispatchInfo(info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any MediaPlayer other than the current one are ignored.
        if (mp != player)
            return;
        duration = player.getDuration();
        if (autoPlay) {
            // A position of exactly 0 skips the seek and starts directly.
            if (position > 0) {
                seekAndStart();
            } else {
                player.start();
                reportState(true);
                started = true;
            }
        } else {
            reportState(false);
        }
    }
}
