/*
 * Exercises the hall's hot-update downloader and unzipper against a local file server that serves
 * the hot_2 folder under the temporary www folder. Every result is seen as a script the native
 * side runs for the hall, awaited with ManagerLocalTest.awaitScript: progress and done calls on
 * success, error calls carrying a numeric code on failure, and onUnzipInfo for extraction.
 * Downloaded zips must land in the app's private gameFiles folder, the same folder AppActivity
 * hands to Unzipper.initCache. Each test zip holds two small text files whose contents include the
 * zip's id, so archives with different ids also have different MD5s.
 */
package com.alrivo;

import static org.cocos2dx.javascript.ManagerLocalTest.awaitScript;
import static org.cocos2dx.javascript.ManagerLocalTest.md5;
import static org.cocos2dx.javascript.ManagerLocalTest.read;
import static org.cocos2dx.javascript.ManagerLocalTest.scriptArgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.ManagerLocalTest;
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

/** The hall's hot-update calls (Unzipper) against a static file server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UnzipperTest {
    /**
     * Root of the served www folder and of the zip files given to unzip.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * The served folder whose URL base() builds.
     */
    private File hot2;
    private File gameFiles;

    @Before
    public void start() throws Exception {
        File www = tmp.newFolder("www");
        hot2 = new File(www, "hot_2");
        hot2.mkdirs();
        server = ManagerLocalTest.serve(www);
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        gameFiles = app.getDir("gameFiles", Context.MODE_PRIVATE);
        // The cache set up by the new activity must return an empty string from wait4InitDone
        // before any test uses it.
        assertEquals("", Unzipper.wait4InitDone());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesCheckedZipIntoCacheFolder() throws Exception {
        byte[] zip = zip("uzA");
        Files.write(new File(hot2, "uzA.zip").toPath(), zip);

        // Arguments are the folder URL, the zip name without .zip, and the expected MD5 of the
        // zip's bytes.
        Unzipper.download(base(), "uzA", md5(zip));

        // Progress is matched by prefix only, since its remaining arguments vary; done must follow
        // it.
        awaitScript("bk.hotupdate.download_zip_JSB_progress(\"uzA\",");
        awaitScript("bk.hotupdate.download_zip_JSB_done(\"uzA\");");
        assertArrayEquals(zip, Files.readAllBytes(new File(gameFiles, "uzA.zip").toPath()));
        // The games file count read from storage() twice in a row must match once the download has
        // finished.
        int files = new JSONObject(Unzipper.storage()).getJSONObject("games").getInt("files");
        assertEquals(files, new JSONObject(Unzipper.storage()).getJSONObject("games").getInt("files"));
    }

    @Test
    public void downloadOfZipNotMatchingMd5ReportsError() throws Exception {
        File served = new File(hot2, "uzBad.zip");
        Files.write(served.toPath(), zip("uzBad"));

        // The served zip does not match the given MD5, which must produce error code 7.
        Unzipper.download(base(), "uzBad", md5(zip("other")));

        awaitScript("bk.hotupdate.download_zip_JSB_error(\"uzBad\",7,");
        // Removing the served file ends further attempts against this server before it is stopped.
        served.delete(); // the download retries until the server drops the file
    }

    @Test
    public void twoDownloadFailuresAMomentApartBothReachTheHall() throws Exception {
        // Nothing is served under this name, which must produce error code 8.
        Unzipper.download(base(), "uzGone1", md5(zip("x")));
        awaitScript("bk.hotupdate.download_zip_JSB_error(\"uzGone1\",8,");
        // The pause places the second failure shortly after the first; both must reach the hall
        // rather than the second being dropped.
        Thread.sleep(400);
        // The apostrophe in the name must survive both into the script's first argument and into
        // the reported url.
        Unzipper.download(base(), "uz'Gone2", md5(zip("x")));
        String js = awaitScript("bk.hotupdate.download_zip_JSB_error(\"uz'Gone2\",8,");
        JSONArray args = scriptArgs(js);
        // The third script argument is a JSON string whose url is the folder URL plus the name
        // plus .zip.
        assertEquals(base() + "uz'Gone2.zip", new JSONObject(args.getString(2)).getString("url"));
    }

    @Test
    public void downloadCutShortFetchesTheRestAndFinishes() throws Exception {
        byte[] zip = zip("uzCut");
        // The first answer stops after half the bytes, and the rest is requested with a Range
        // header starting at byte half.
        int half = zip.length / 2;
        try (ServerSocket cut = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // the first answer announces the whole zip but ends after half; a request for the rest gets it
            new Thread(() -> {
                while (true) {
                    try (Socket s = cut.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        boolean rest = false;
                        // Reads request headers up to the blank line, noting whether a Range for
                        // exactly bytes half onward was asked for.
                        for (String l = in.readLine(); !l.isEmpty(); l = in.readLine())
                            rest |= l.equals("Range: bytes=" + half + "-");
                        OutputStream out = s.getOutputStream();
                        // The 200 answer announces the full length but sends only half, so the
                        // client sees a short body; the 206 answer announces and sends the
                        // remainder. For a 1000-byte zip: 200 with length 1000 and 500 bytes sent,
                        // then 206 with 500 bytes from offset 500.
                        out.write(((rest ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                                + (rest ? zip.length - half : zip.length) + "\r\nConnection: close\r\n\r\n").getBytes());
                        out.write(zip, rest ? half : 0, rest ? zip.length - half : half);
                    } catch (IOException e) {
                        // accept fails once the try-with-resources block closes the server socket,
                        // which ends this thread.
                        return;
                    }
                }
            }).start();

            Unzipper.download("http://127.0.0.1:" + cut.getLocalPort() + "/", "uzCut", md5(zip));

            awaitScript("bk.hotupdate.download_zip_JSB_done(\"uzCut\");");
        }
        // The interrupted first attempt must not have been reported to the hall as an error; the
        // check reads the scripts logged under the Cocos2dxJS tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJS"))
            assertFalse(item.msg, item.msg.startsWith("bk.hotupdate.download_zip_JSB_error(\"uzCut\""));
        assertArrayEquals(zip, Files.readAllBytes(new File(gameFiles, "uzCut.zip").toPath()));
    }

    @Test
    public void downloadDoWithHot2UrlDoesTheDownloadWork() throws Exception {
        byte[] zip = zip("uzDo");
        Files.write(new File(hot2, "uzDo.zip").toPath(), zip);

        // download_do takes a full zip URL, here with an md5 query, and must derive the name uzDo
        // from it.
        Unzipper.download_do(base() + "uzDo.zip?md5=" + md5(zip), md5(zip));

        awaitScript("bk.hotupdate.download_zip_JSB_done(\"uzDo\");");
        assertArrayEquals(zip, Files.readAllBytes(new File(gameFiles, "uzDo.zip").toPath()));
    }

    @Test
    public void unzipExtractsIntoTargetFolder() throws Exception {
        File zipFile = tmp.newFile("pack1.zip");
        byte[] zip = zip("pack1");
        Files.write(zipFile.toPath(), zip);
        File to = new File(tmp.getRoot(), "out1");

        // Arguments are the zip path, a destination folder that does not exist yet, and the
        // expected MD5.
        Unzipper.unzip(zipFile.getPath(), to.getPath(), md5(zip));

        // Success is reported with the zip name, code 0 and the string "0".
        awaitScript("bk.hotupdate.onUnzipInfo(\"pack1\",0,\"0\")");
        assertEquals("pack1 a", read(new File(to, "a.txt")));
        assertEquals("pack1 b", read(new File(to, "sub/b.txt")));
    }

    @Test
    public void unzipWithWrongMd5ReportsMinusOneAndExtractsNothing() throws Exception {
        File zipFile = tmp.newFile("pack2.zip");
        Files.write(zipFile.toPath(), zip("pack2"));
        File to = new File(tmp.getRoot(), "out2");

        Unzipper.unzip(zipFile.getPath(), to.getPath(), md5(zip("other")));

        awaitScript("bk.hotupdate.onUnzipInfo(\"pack2\",-1,");
        // The checksum mismatch must be found before any extraction, so the destination folder is
        // never created.
        assertFalse(to.exists());
    }

    @Test
    public void setLocationWithoutFolderKeepsTheCacheFolderAndClearsItsTmpFiles() throws Exception {
        File left = new File(gameFiles, "left.tmp");
        Files.write(left.toPath(), new byte[1]);

        // With null, the cache folder stays gameFiles and the leftover .tmp file in it is deleted.
        Unzipper.setLocation(null);

        assertFalse(left.exists());
        assertEquals(gameFiles, Unzipper.gameFiles);
    }

    private String base() {
        // The server's port is chosen when it starts, so URLs are built from it for each test.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/hot_2/";
    }

    private static byte[] zip(String id) throws Exception {
        // Each zip holds a.txt and sub/b.txt with the id in their text; for example pack1 gives
        // "pack1 a" and "pack1 b".
        return ManagerLocalTest.zip("a.txt", (id + " a").getBytes(StandardCharsets.UTF_8),
                "sub/b.txt", (id + " b").getBytes(StandardCharsets.UTF_8));
    }
}
