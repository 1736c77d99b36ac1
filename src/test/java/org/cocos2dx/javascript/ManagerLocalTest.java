/*
 * Runs ManagerLocal's download, version, progress and storage calls against a JDK HttpServer that
 * serves a temporary folder on loopback, and watches the bk.alert callbacks that the app logs
 * under the Cocos2dxJS tag. Each served game folder holds ListDocuments.txt, a version line
 * followed by "md5,size,type,encoding,path" lines, beside the listed files and sometimes a
 * game.zip. Files land in the app's gameFiles directory under a folder named from the served path,
 * such as cdn_mlFiles. Each test uses its own game names and content, and one test clears
 * CacheManager's static maps by reflection to mimic a process restart before launching again.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alrivo.CacheManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The hall's ManagerLocal calls against a static file server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ManagerLocalTest {
    /** A zip far bigger than the listed files, so they are fetched one by one (it is never fetched). */
    private static final String BIG_ZIP = "00112233445566778899aabbccddeeff,99999999,application/zip,null,/game.zip";
    /**
     * TemporaryFolder deletes the served folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File www;
    private AppActivity app;

    /**
     * The server starts on a free port before the launch, and each test gets a fresh app whose
     * init is awaited.
     */
    @Before
    public void start() throws Exception {
        www = tmp.newFolder("www");
        server = serve(www);
        app = launch();
    }

    @After
    public void stop() {
        // Stops at once, with no grace delay for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadToLocalFetchesListAndUnzipsGameZipIntoGameFolder() throws Exception {
        String name = "mlZip";
        File served = new File(www, "cdn/" + name);
        byte[] a = text(name + "-a"), b = text(name + "-b");
        // The zip holds both listed files, one of them in a subfolder, and is itself listed with
        // its own md5.
        byte[] zip = zip("a.txt", a, "img/b.txt", b);
        write(served, "game.zip", zip);
        list(served, "v1", line(a, "/a.txt"), line(b, "/img/b.txt"), line(zip, "/game.zip"));

        // Takes the game name, the version to fetch and the base URL under which ListDocuments.txt
        // and the files are served.
        ManagerLocal.downloadToLocal(name, "v1", url(name));

        // At least one progress report is expected before the done report.
        awaitScript("bk.alert.onDownloadProgress(\"" + name + "\",");
        awaitScript("bk.alert.onDownloadDone(\"" + name + "\");");
        // The folder name joins the served path's segments with an underscore, as cut_mlCut shows
        // in a later test.
        File game = new File(app.getDir("gameFiles", Context.MODE_PRIVATE), "cdn_" + name);
        assertEquals(new String(a), read(new File(game, "a.txt")));
        assertEquals(new String(b), read(new File(game, "img/b.txt")));
    }

    @Test
    public void progressVersionAndStorageAnswerBeforeAfterAndAcrossARestart() throws Exception {
        String name = "mlFiles";
        File served = new File(www, "cdn/" + name);
        byte[] a = text(name + "-a"), b = text(name + "-b");
        write(served, "a.txt", a);
        write(served, "img/b.txt", b);
        // BIG_ZIP is listed but never served, so the two files have to be fetched one by one.
        list(served, "v7", line(a, "/a.txt"), line(b, "/img/b.txt"), BIG_ZIP);
        // Before any download nothing is local, so the progress is 0 and the version is "0".
        assertEquals(0, ManagerLocal.canLoadFromLocal(name));
        assertEquals("0", ManagerLocal.getVersionId(name));

        ManagerLocal.downloadToLocal(name, "v7", url(name));
        awaitScript("bk.alert.onDownloadDone(\"" + name + "\");");

        // Once the download is done, the progress is 100 and the version is the listed one.
        assertEquals(100, ManagerLocal.canLoadFromLocal(name));
        assertEquals("v7", ManagerLocal.getVersionId(name));
        File gameFiles = app.getDir("gameFiles", Context.MODE_PRIVATE);
        assertEquals(new String(b), read(new File(gameFiles, "cdn_" + name + "/img/b.txt")));
        String report = ManagerLocal.storage();
        assertEquals(report, ManagerLocal.storage());   // the counts start over on each call
        JSONObject storage = new JSONObject(report);
        // The per-game total is expected to cover at least the bytes of the two files.
        assertTrue(storage.getJSONObject("games").getLong("cdn_" + name) >= a.length + b.length);

        // Only the files on disk remain, so the relaunch has to rebuild the version and progress
        // from them.
        forgetCacheAsAfterAProcessRestart();
        launch();
        assertTrue(ManagerLocal.testInitDone());
        assertEquals("v7", ManagerLocal.getVersionId(name));
        assertEquals(100, ManagerLocal.canLoadFromLocal(name));
    }

    @Test
    public void wrongMd5MissingFileAndUnlistedVersionEachEndInDownloadFailed() throws Exception {
        // ml'Missing carries a quote in its name, and no d.txt is written for it, so its one
        // listed file is missing.
        File bad = new File(www, "cdn/mlBad"), missing = new File(www, "cdn/ml'Missing"), old = new File(www, "cdn/mlOld");
        byte[] c = text("mlBad-c"), listed = c.clone();
        // Flipping one bit of the first byte gives a listed md5 that the served c.txt cannot
        // match.
        listed[0] ^= 1;
        write(bad, "c.txt", c);
        list(bad, "v1", line(listed, "/c.txt"), BIG_ZIP);
        list(missing, "v1", line(text("ml'Missing-d"), "/d.txt"), BIG_ZIP);
        // mlOld lists only v1, while v2 is requested below.
        list(old, "v1", line(text("mlOld-e"), "/e.txt"), BIG_ZIP);

        ManagerLocal.downloadToLocal("mlOld", "v2", url("mlOld"));
        // An unlisted version fails with reason 2, and the stored version stays "0".
        awaitScript("bk.alert.onDownloadFailed(\"mlOld\",2,");
        assertEquals("0", ManagerLocal.getVersionId("mlOld"));
        ManagerLocal.downloadToLocal("mlBad", "v1", url("mlBad"));
        ManagerLocal.downloadToLocal("ml'Missing", "v1", url("ml'Missing"));
        // the two fail within a second of each other: each is still reported, one per interval

        awaitScript("bk.alert.onDownloadFailed(\"mlBad\",7,");
        // The full message is kept so that its arguments can be parsed below.
        String failed = awaitScript("bk.alert.onDownloadFailed(\"ml'Missing\",8,");
        // the name and the reason each arrive as one string literal
        assertEquals(3, scriptArgs(failed).length());
        // retried past maxRetries, although the given-up mlOld was queued first
        awaitScript("bk.alert.onDownloadFailed(\"mlBad\",9,");
    }

    @Test
    public void fileWhoseFirstResponseIsCutShortResumesWithARange() throws Exception {
        // Example with the 3014-byte a.txt from text("mlCut-a"): the first request gets a 200 with
        // 1507 bytes, and a request with "bytes=1507-" gets a 206 with the other 1507. Other
        // files, such as ListDocuments.txt, come whole.
        server.createContext("/cut/", ex -> {   // a.txt comes half first, then the rest on a Range request
            byte[] body = Files.readAllBytes(new File(www, ex.getRequestURI().getPath()).toPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            // Keeping only the digits reads an open-ended "bytes=N-" header as N.
            int from = range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            int to = range == null && ex.getRequestURI().getPath().endsWith("/a.txt") ? body.length / 2 : body.length;
            ex.sendResponseHeaders(range != null ? 206 : 200, to - from);
            ex.getResponseBody().write(body, from, to - from);
            ex.close();
        });
        File served = new File(www, "cut/mlCut");
        byte[] a = text("mlCut-a");
        write(served, "a.txt", a);
        list(served, "v1", line(a, "/a.txt"), BIG_ZIP);

        // Swapping /cdn/ for /cut/ routes both the list and the file through the cutting handler,
        // and the local folder becomes cut_mlCut.
        ManagerLocal.downloadToLocal("mlCut", "v1", url("mlCut").replace("/cdn/", "/cut/"));

        awaitScript("bk.alert.onDownloadDone(\"mlCut\");");
        // The resumed file must not have been reported as failed along the way.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJS"))
            assertFalse(item.msg, item.msg.startsWith("bk.alert.onDownloadFailed(\"mlCut\""));
        assertEquals(new String(a), read(new File(app.getDir("gameFiles", Context.MODE_PRIVATE), "cut_mlCut/a.txt")));
    }

    @Test
    public void gameZipFailingItsMd5IsGivenUpAfterThreeTriesForFileByFile() throws Exception {
        File served = new File(www, "cdn/mlBadZip");
        byte[] a = text("mlBadZip-a"), b = text("mlBadZip-b");
        byte[] zip = zip("a.txt", a, "b.txt", b), listed = zip.clone();
        // Only the zip's listed md5 is wrong; a.txt and b.txt are also served on their own.
        listed[0] ^= 1;
        write(served, "game.zip", zip);
        write(served, "a.txt", a);
        write(served, "b.txt", b);
        list(served, "v1", line(a, "/a.txt"), line(b, "/b.txt"), line(listed, "/game.zip"));

        ManagerLocal.downloadToLocal("mlBadZip", "v1", url("mlBadZip"));

        // The zip is given up with reason 7, and the game still completes as the files are fetched
        // one by one.
        awaitScript("bk.alert.onDownloadFailed(\"mlBadZip\",7,");
        awaitScript("bk.alert.onDownloadDone(\"mlBadZip\");");
        File game = new File(app.getDir("gameFiles", Context.MODE_PRIVATE), "cdn_mlBadZip");
        assertEquals(new String(a), read(new File(game, "a.txt")));
        assertEquals(new String(b), read(new File(game, "b.txt")));
    }

    @Test
    public void contentListedAtTwoPathsIsPlacedAtBothWhenTheZipHoldsOneStaleCopy() throws Exception {
        File served = new File(www, "cdn/mlTwin");
        byte[] c = text("mlTwin-c");
        byte[] zip = zip("a.txt", text("mlTwin-stale"), "b.txt", c);   // a.txt fails its md5 first
        write(served, "game.zip", zip);
        // Both paths list c's md5, so the good b.txt can supply a.txt as well.
        list(served, "v1", line(c, "/a.txt"), line(c, "/b.txt"), line(zip, "/game.zip"));

        ManagerLocal.downloadToLocal("mlTwin", "v1", url("mlTwin"));

        awaitScript("bk.alert.onDownloadDone(\"mlTwin\");");
        File game = new File(app.getDir("gameFiles", Context.MODE_PRIVATE), "cdn_mlTwin");
        assertEquals(new String(c), read(new File(game, "b.txt")));
        // a.txt must hold c's content, not the stale copy from the zip.
        assertEquals(new String(c), read(new File(game, "a.txt")));
    }

    @Test
    public void fileMissingFromTheGameZipIsFetchedOnItsOwnAfterTheUnzip() throws Exception {
        File served = new File(www, "cdn/mlLack");
        byte[] a = text("mlLack-a"), b = text("mlLack-b"), c = text("mlLack-c");
        byte[] zip = zip("a.txt", a, "c.txt", c);   // b.txt is served, but not in the zip
        write(served, "game.zip", zip);
        write(served, "b.txt", b);
        list(served, "v1", line(a, "/a.txt"), line(b, "/b.txt"), line(c, "/c.txt"), line(zip, "/game.zip"));

        ManagerLocal.downloadToLocal("mlLack", "v1", url("mlLack"));

        File placed = new File(app.getDir("gameFiles", Context.MODE_PRIVATE), "cdn_mlLack/b.txt");
        // Polls up to 600 times every 50 ms, 30 seconds in all, since no callback is awaited here.
        for (int i = 0; i < 600 && !placed.exists(); i++) Thread.sleep(50);
        assertEquals(new String(b), read(placed));
    }

    private AppActivity launch() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // An empty answer from wait4InitDone means init finished without error.
        assertEquals("", ManagerLocal.wait4InitDone());
        return activity;
    }

    private String url(String name) {
        // The base URL sits under /cdn/, matching where the tests write their files.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cdn/" + name;
    }

    /** Compressible content, unique to the caller so no two games share an md5. */
    private static byte[] text(String id) {
        // Repeats the line until the text reaches 3000 chars or more; for "mlCut-a" each line is
        // 22 chars, so 137 lines make 3014 bytes.
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 3000) sb.append(id).append(" resource line\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String line(byte[] content, String path) throws Exception {
        // One ListDocuments.txt line: the md5, the byte length, the type, the encoding and the
        // path.
        return md5(content) + "," + content.length + ",text/plain,utf8," + path;
    }

    public static String md5(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x gives two lowercase hex digits per byte, so an MD5 comes out as 32 digits.
        for (byte x : MessageDigest.getInstance("MD5").digest(content)) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    private static void list(File dir, String version, String... lines) throws Exception {
        // The version goes on the first line, and every line, the last included, ends in a
        // newline.
        write(dir, "ListDocuments.txt", (version + "\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] zip(String n1, byte[] c1, String n2, byte[] c2) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which writes the central directory before the
        // bytes are taken.
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry(n1));
            zos.write(c1);
            zos.putNextEntry(new ZipEntry(n2));
            zos.write(c2);
        }
        return bytes.toByteArray();
    }

    private static void write(File dir, String path, byte[] content) throws Exception {
        File f = new File(dir, path);
        // Creates the parent folders for nested paths such as img/b.txt.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }

    /** A plain static file server for folder on 127.0.0.1, on a free port; 404 for what is not there. */
    public static HttpServer serve(File folder) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The request path is resolved under the folder; a missing file gets a 404, and the -1
            // length means no body is sent.
            File f = new File(folder, ex.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static String awaitScript(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The log list is copied because background threads may add to it while it is read;
            // the full message is returned for argument checks.
            for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("Cocos2dxJS")))
                if (item.msg.startsWith(prefix)) return item.msg;
            Thread.sleep(20);
        }
        throw new AssertionError("no script " + prefix);
    }

    /** The arguments of a script's call, read as JSON values. */
    public static JSONArray scriptArgs(String js) throws Exception {
        // Example: onDownloadFailed("a",8,"x"); gives ["a",8,"x"], which is three values; taking
        // the last ')' keeps any ')' inside a string argument.
        return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
    }

    /** A new process starts CacheManager with nothing in memory: only the cache folder remains. */
    private static void forgetCacheAsAfterAProcessRestart() throws Exception {
        // Clears the static maps by their private names, so these names must match the fields in
        // CacheManager.
        for (String f : new String[] {"entriesByName", "filesByHash", "filesByPath"})
            ((Map<?, ?>) field(CacheManager.class, f).get(null)).clear();
        ((Map<?, ?>) field(CacheManager.Game.class, "gamesByDir").get(null)).clear();
        // Resetting initError, initialized and startRequested lets the next launch run init again.
        field(CacheManager.class, "initError").set(null, null);
        field(CacheManager.class, "initialized").set(null, false);
        ((AtomicBoolean) field(CacheManager.class, "startRequested").get(null)).set(false);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // setAccessible lets the test read and write private static fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
