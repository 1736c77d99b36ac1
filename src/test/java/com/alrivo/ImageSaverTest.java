/*
 * Checks saving pictures into the gallery's DCIM/Camera folder from a URL, a local file and a
 * base64 data URL, plus the permission helpers and the 32 KiB JPEG compressor. A local HTTP server
 * from ManagerLocalTest serves the temporary folder, and an activity is built before each test. A
 * successful save must leave exactly one .jpg in the camera folder that starts with the JPEG
 * marker, decodes to the source size and is announced by a media-scanner broadcast; each outcome
 * is also shown as toast text. Test images are random-noise bitmaps from a fixed seed, so they
 * compress poorly and the same way on every run.
 */
package com.alrivo;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.ManagerLocalTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {
    /**
     * Holds the served files and the files passed to saveImageToFile; it is removed after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The gallery folder in which every save is checked.
     */
    private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Created so saves find the folder a device would have; one test removes it again to cover
        // the missing case.
        camera.mkdirs(); // as on a device
        // Serves the temporary folder's files at the root path of a local port, which base then
        // points at.
        server = ManagerLocalTest.serve(tmp.getRoot());
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadImageSavesItIntoTheGallery() throws Exception {
        Files.write(tmp.newFile("a.png").toPath(), png(picture(48, 32, 1)));
        ImageSaver.downloadImage(base + "a.png");
        assertSavedInGallery(48, 32);
    }

    @Test
    public void downloadImageFromAnUnreadableAddressFails() throws Exception {
        ImageSaver.downloadImage(base + "missing.png");
        assertEquals("Image save failed", toast());
        // A file the server does not have must produce the failure toast and leave the gallery
        // empty.
        assertEquals(0, camera.list().length);
    }

    @Test
    public void saveImageToFileSavesACopyIntoTheGalleryAndKeepsTheFile() throws Exception {
        File f = tmp.newFile("b.png");
        byte[] bytes = png(picture(48, 32, 1));
        Files.write(f.toPath(), bytes);
        ImageSaver.saveImageToFile(f.getPath());
        assertSavedInGallery(48, 32);
        // The source file must stay byte for byte as it was: the gallery gets a re-encoded JPEG
        // copy, not the file itself.
        assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void saveBase64ImageSavesItIntoTheGalleryMakingAMissingFolder() throws Exception {
        // Deleting Camera and then DCIM works because both are empty after setUp; the save must
        // then recreate both levels.
        assertTrue(camera.delete() && camera.getParentFile().delete()); // a device without DCIM/Camera
        // The data-URL prefix is part of the input, so the saver must strip it before decoding the
        // base64.
        ImageSaver.saveBase64Image("data:image/png;base64,"
                + Base64.encodeToString(png(picture(24, 40, 2)), Base64.NO_WRAP));
        assertSavedInGallery(24, 40);
    }

    @Test
    public void aFailedSaveAfterAGoodOneShowsTheFailureText() throws Exception {
        ImageSaver.saveBase64Image("data:image/png;base64,"
                + Base64.encodeToString(png(picture(8, 8, 5)), Base64.NO_WRAP));
        assertEquals("Image saved", toast());
        // Each failure case starts from a cleared toast record, so the text read belongs to that
        // call and not to the earlier success.
        for (Runnable failing : new Runnable[] {
                () -> ImageSaver.saveImageToFile(tmp.getRoot() + "/no/such/folder/c.png"),
                () -> ImageSaver.saveBase64Image("not base64 at all")}) {
            ShadowToast.reset();
            failing.run();
            assertEquals("Image save failed", toast());
        }
        // Only the first, good save reached the gallery.
        assertEquals(1, camera.list().length);
    }

    @Test
    public void permissionsAreAskedOnlyWhenNotHeld() {
        // With read held, asking for read requests nothing, while asking for write requests both
        // permissions in this order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        ShadowActivity shadow = shadowOf(AppActivity.app);
        ImageSaver.requestReadPermission();
        assertNull(shadow.getLastRequestedPermission());
        ImageSaver.requestWritePermission();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);

        // A freshly built activity replaces AppActivity.app, so the second half watches requests
        // on it: with write held no request is made, and asking for read uses request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadow = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get());
        ImageSaver.requestWritePermission();
        assertNull(shadow.getLastRequestedPermission());
        ImageSaver.requestReadPermission();
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void compressJpegKeepsALargeBitmapWithin32KiB() {
        Bitmap large = picture(256, 256, 3);
        // Guards the premise: this picture at quality 100 is over 32 KiB, so compressJpeg has to
        // lower the quality to fit.
        assertTrue(jpeg(large, 100).length > 32 * 1024);
        byte[] jpeg = BitmapCompressor.compressJpeg(large, false);
        assertTrue(jpeg.length + " bytes", jpeg.length <= 32 * 1024);
        // The width is unchanged, so the size is cut by JPEG quality rather than by scaling the
        // picture.
        assertEquals(256, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // With false as the second argument the input bitmap must stay usable.
        assertFalse(large.isRecycled());
    }

    @Test
    public void compressJpegFallsBackToQuality10AndRecyclesWhenAsked() {
        Bitmap huge = picture(600, 600, 4);
        byte[] q10 = jpeg(huge, 10);
        // Even quality 10 exceeds the limit here, and the result must equal the plain quality-10
        // encoding, so the compressor stops at 10 rather than failing.
        assertTrue(q10.length > 32 * 1024);
        assertArrayEquals(q10, BitmapCompressor.compressJpeg(huge, true));
        assertTrue(huge.isRecycled());
    }

    private void assertSavedInGallery(int width, int height) throws Exception {
        assertEquals("Image saved", toast());
        File[] saved = camera.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // The first two bytes, read big-endian, must be 0xFFD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width + "x" + height, b.getWidth() + "x" + b.getHeight());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked; it must ask the media scanner to scan the saved
        // file's URI.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    private static String toast() throws InterruptedException {
        // Polls up to 1000 rounds of looper idling plus 10 ms, about ten seconds, because the
        // toast can appear after the save call returns; returns null if none appears.
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static Bitmap picture(int width, int height, long seed) {
        int[] pixels = new int[width * height];
        Random random = new Random(seed);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so decoding these bytes gives back the exact pixels; the quality
        // argument has no effect for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
