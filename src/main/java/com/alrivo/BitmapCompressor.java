/*
 * Encodes a bitmap as JPEG, starting at quality 100 and re-encoding 10 points lower each pass
 * until the bytes fit in 32 KB or quality reaches 10, then optionally recycles the bitmap and
 * returns the bytes.
 */
package com.alrivo;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapCompressor {
    public static byte[] compressJpeg(Bitmap bitmap, boolean shouldRecycle) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        int maxLength = 1024 * 32;
        byte[] byteArray;
        byte[] ret;
        int quality = 100;
        while (true) {
            byteArray = byteArrayOutputStream.toByteArray();

            // The floor of 10 ends the loop even if the output is still over 32 KB, so there are
            // at most ten encodings (100, 90, …, 10).
            if (byteArray.length <= maxLength || quality == 10) {
                break;
            }
            quality -= 10;
            byteArrayOutputStream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        }
        if (shouldRecycle) {
            bitmap.recycle();
        }
        ret = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
