/*
 * Records microphone audio into AAC files in a private app directory and sends each result to
 * JavaScript as a JSON string, or to the log when toJS is false. Only one recording runs at a
 * time: starting another first stops the current one, and each recording ends through
 * stopRecord_do or a timer after expireSeconds. Without microphone permission the request is
 * parked and replayed from onRequestPermissionsResult. Static helpers list, delete, read back as
 * Base64 or write files in the same directory.
 */
package com.alrivo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records voice files into dir for the web game and reports each step to JavaScript through
 * onRecordInfo, like VoicePlayer does through onPlayInfo.
 */
public class VoiceRecorder {
    /**
     * Passed to requestPermissions so the activity can route the answer to
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE = 4;
    /**
     * Set by the constructor, so it refers to the last VoiceRecorder created.
     */
    public static VoiceRecorder INSTANCE;
    public static File dir;
    public static boolean toJS = true;
    public static Activity activity;

    /**
     * Non-null only while a recording runs; the start and stop paths use it as that flag.
     */
    private MediaRecorder recorder;
    private String recordingFile;
    private ScheduledFuture<?> expireTask;
    /**
     * One parked request only: a second call made before the permission answer replaces it.
     */
    private String pendingFile;
    private int pendingExpireSeconds;

    public VoiceRecorder(Activity act) {
        INSTANCE = this;
        activity = act;
        dir = act.getDir("voice", Context.MODE_PRIVATE);
    }

    static void dispatchInfo(JSONObject info) {
        // quote turns the JSON text into an escaped, double-quoted literal, so the callback
        // receives a string rather than an object.
        String js = "bk.elravik.onRecordInfo(" + JSONObject.quote(info.toString()) + ")";
        if (toJS) {
            NativeAPI.eval(js);
        } else {
            Log.i("VoiceRecorder", js);
        }
    }

    static void report(String state, String fileName, Throwable throwable) {
        try {
            JSONObject info = new JSONObject();
            info.put("state", state);
            info.put("fn", fileName);
            // With a null fileName the fn key is left out, since org.json's put drops a key given
            // null.
            if (throwable != null)
                info.put("sreason", throwable.getClass().getName() + ":" + throwable.getMessage());
            dispatchInfo(info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void listAllFiles() {
        try {
            JSONArray files = new JSONArray();
            // dir.list() returns null when the directory can't be read; the exception that follows
            // is reported as error with no fn.
            for (String name : dir.list())
                files.put(name);
            JSONObject info = new JSONObject();
            info.put("state", "list");
            info.put("files", files);
            dispatchInfo(info);
        } catch (Throwable e) {
            report("error", null, e);
        }
    }

    public void delete_do(String fileName) {
        // delete() returns false for a missing file, which is reported as error.
        report(new File(dir, fileName).delete() ? "deleted" : "error", fileName, null);
    }

    public void recordTo_do(String fileName, int expireSeconds) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            pendingFile = fileName;
            pendingExpireSeconds = expireSeconds;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
            return;
        }
        try {
            // Ends the running recording first, which reports recorded (or error) for the old file
            // before the new one starts.
            if (recorder != null)
                stopRecord_do(recordingFile);
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder and output file, then
            // prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(new File(dir, fileName).getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recordingFile = fileName;
            // The timer hops to the UI thread; if another file is recording by then, stopRecord_do
            // sees a different name and reports error instead of stopping it.
            expireTask = NativeAPI.executor.schedule(
                    () -> activity.runOnUiThread(() -> stopRecord_do(fileName)),
                    expireSeconds, TimeUnit.SECONDS);
            report("recording", fileName, null);
        } catch (Throwable e) {
            // Cleared so a failed start is not taken for a running recording.
            recorder = null;
            report("error", fileName, e);
        }
    }

    public void stopRecord_do(String fileName) {
        try {
            if (recorder == null || !recordingFile.equals(fileName))
                throw new Exception("not recording " + fileName);
            // false leaves a timer that is already running to finish; its later stop then finds
            // recorder null and reports error.
            expireTask.cancel(false);
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }
            report("recorded", fileName, null);
        } catch (Throwable e) {
            report("error", fileName, e);
        }
    }

    public void onRequestPermissionsResult(int[] grantResults) {
        // Only the one requested permission is checked; an empty array, as from a cancelled
        // request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recordTo_do(pendingFile, pendingExpireSeconds);
        else
            report("error", pendingFile, new Exception("permissions are not granted"));
    }

    public static void reqAudioData(String fileName) {
        try {
            // Reads the whole file into memory; NO_WRAP keeps the Base64 text on one line.
            byte[] bytes = Files.readAllBytes(new File(dir, fileName).toPath());
            JSONObject info = new JSONObject();
            info.put("state", "data");
            info.put("fn", fileName);
            info.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            dispatchInfo(info);
        } catch (Throwable e) {
            report("error", fileName, e);
        }
    }

    public static void saveAudioData(String fileName, byte[] data) {
        // Replaces any existing file of that name.
        try (FileOutputStream fos = new FileOutputStream(new File(dir, fileName))) {
            fos.write(data);
            report("saved", fileName, null);
        } catch (Throwable e) {
            report("error", fileName, e);
        }
    }
}
