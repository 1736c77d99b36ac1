/*
 * Saves images into external storage /DCIM/Camera from three sources: a URL read over the network,
 * a local file path, or a base64 data string. Each public entry point stores its input in a static
 * field and starts a new thread running the matching Runnable. That Runnable decodes a Bitmap,
 * writes it through saveBitmapToGallery, and posts a result toast to the UI thread. All state is
 * static and shared by every call, so the constructor must run first to set the context and
 * activity that the rest reads.
 */
package com.alrivo;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.nb.yjy158.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.cocos2dx.javascript.AppActivity;

public class ImageSaver {

    /**
     * Last decoded bitmap; it keeps its previous value when a runnable skips decoding.
     */
    private static Bitmap bitmap;

    private static String logTag = "PictureActivity";

    /**
     * Text for the result toast; each runnable resets it to the failure string before trying.
     */
    private static String toastMessage = "失败";

    private static String source;

    private static String base64Data;

    /**
     * Same object as activity, used as a Context for permission checks and the media scan
     * broadcast.
     */
    @Deprecated
    private static Context appContext;

    private static AppActivity activity;

    /**
     * Both storage permissions are requested together by either request method.
     */
    private static String[] permissions = new String[]{

            Manifest.permission.READ_EXTERNAL_STORAGE,

            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };

    private static ProgressDialog progressDialog;

    /**
     * Only fills the static context fields; instances carry no state of their own.
     */
    public ImageSaver(AppActivity context) {
        appContext = context;
        activity = context;
    }

    /**
     * Checks only write permission but asks for both read and write with request code 1; the cast
     * needs appContext to be an Activity, and any exception is only printed.
     */
    public static void requestWritePermission() {
        try {
            int permission = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions((Activity) appContext, permissions, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadImage(String url) {
        source = url;

        Log.i("DownloadSaveImg", "#thread-downloadImg:" + Thread.getAllStackTraces().keySet().size());
        // Network access and decoding run on a new thread, and the log line records how many
        // threads exist at that moment.
        new Thread(downloadRunnable).start();
    }

    public static void requestReadPermission() {
        try {
            int permission = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions((Activity) appContext, permissions, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveImageToFile(String path) {
        source = path;

        Log.i("DownloadSaveImg", "#thread-setFileToLocal:" + Thread.getAllStackTraces().keySet().size());
        new Thread(saveFileRunnable).start();
    }

    private static Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Preset to the failure text so that any exception path leaves it in place.
            toastMessage = activity.getString(R.string.imageSaveFailed);
            try {
                // With an empty source nothing is decoded and the bitmap left from an earlier call
                // is saved; a null bitmap, whether never set or returned by a failed decode,
                // throws inside the save and keeps the failure text.
                if (!TextUtils.isEmpty(source)) {
                    InputStream stream = new URL(source).openStream();
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
                saveBitmapToGallery(bitmap);
                toastMessage = activity.getString(R.string.imageSaved);
            } catch (IOException e) {
                toastMessage = activity.getString(R.string.imageSaveFailed);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Toasts must be shown on the UI thread, so the worker posts this one.
            activity.runOnUiThread(() -> Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show());
        }
    };

    private static Runnable saveFileRunnable = new Runnable() {
        @Override
        public void run() {
            toastMessage = activity.getString(R.string.imageSaveFailed);
            try {
                if (!TextUtils.isEmpty(source)) {
                    bitmap = BitmapFactory.decodeFile(source);
                    // Opening the file throws FileNotFoundException for a missing path, because
                    // decodeFile only returns null.
                    FileInputStream fis = new FileInputStream(new File(source));
                    fis.close();
                }
                saveBitmapToGallery(bitmap);
                toastMessage = activity.getString(R.string.imageSaved);
            } catch (FileNotFoundException e) {
                Log.d("保存错误1", e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                toastMessage = activity.getString(R.string.imageSaveFailed);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The FileNotFoundException branch does not change the message, so it still shows the
            // preset failure text.
            activity.runOnUiThread(() -> Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show());
        }
    };

    private static Runnable base64Runnable = new Runnable() {
        @Override
        public void run() {
            toastMessage = activity.getString(R.string.imageSaveFailed);
            try {
                // Expects a data URI and decodes only the text after the first comma; a string
                // with no comma throws ArrayIndexOutOfBoundsException, which is caught below with
                // the failure text kept.
                byte[] b = Base64.decode(base64Data.split(",")[1], Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                saveBitmapToGallery(bitmap);
                toastMessage = activity.getString(R.string.imageSaved);
            } catch (FileNotFoundException e) {
                Log.d("保存错误1", e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                toastMessage = activity.getString(R.string.imageSaveFailed);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            activity.runOnUiThread(() -> Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show());
        }
    };

    /**
     * Compresses bmp as a JPEG at quality 80 into a file named with a random UUID, creating the
     * folder first if needed. It then broadcasts a media scan for that file so gallery apps can
     * list it. It throws IOException if the file cannot be opened or written.
     */
    private static void saveBitmapToGallery(Bitmap bmp) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera");
        if (!dir.exists())
            dir.mkdirs();
        String name = UUID.randomUUID().toString();
        // 最终要保存的文件
        File fileTo = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + name + ".jpg");
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileTo));
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
        //通知系统相册刷新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(fileTo));
        appContext.sendBroadcast(intent);
    }

    /**
     * The caller gets no return value; the only result is the toast shown when the thread
     * finishes.
     */
    public static void saveBase64Image(String data) {
        base64Data = data;
        new Thread(base64Runnable).start();
    }
}
