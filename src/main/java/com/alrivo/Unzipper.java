package com.alrivo;

import android.content.Context;
import android.os.Build;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.spi.FileSystemProvider;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class Unzipper {

    /**
     * Build identifier copied into the JSON text of several DownloadException messages, so every
     * such report carries it.
     */
    private static final String buildId = "20200217-2200";

    /**
     * Map key wrapping a digest: equals and hashCode go by array content, and ordering goes
     * through compareMD5, which compares bytes as signed values.
     */
    static class Md5Key implements Comparable {
        byte[] bytes;

        public Md5Key(byte[] bytes) {
            if (bytes == null) {
                throw new NullPointerException();
            }
            this.bytes = bytes;
        }

        /**
         * Builds a synthetic key for an item whose real digest is not yet known. The int is
         * written big-endian into the first four of the 16 bytes, so serial 258 gives 00 00 01 02
         * at the start.
         */
        public Md5Key(int i) {
            bytes = new byte[16];
            ByteBuffer.wrap(bytes).putInt(i);
        }

        /**
         * A null target ranks this key higher (returns 1). A key with null bytes ranks above one
         * with bytes and equal to another null-bytes key. compareMD5 walks this key's length, so
         * the target array must be at least as long.
         */
        public int compareKey(Md5Key target) {
            if (target == null) {
                return 1;
            }

            if (this.bytes == null) {
                return target.bytes == null ? 0 : 1;
            } else if (target.bytes == null) {
                return -1;
            } else {
                return compareMD5(this.bytes, target.bytes);
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((Md5Key) o);
        }

        /**
         * Two distinct keys are equal only when both hold bytes and every byte matches; a key with
         * null bytes equals nothing but itself.
         */
        @Override
        public boolean equals(Object target) {
            if (target == this) {
                return true;
            }

            if (target == null) {
                return false;
            }

            if (!(target instanceof Md5Key)) {
                return false;
            }

            Md5Key md5Key = (Md5Key) target;
            if (this.bytes == null || md5Key.bytes == null) {
                return false;
            }

            int c = compareMD5(this.bytes, md5Key.bytes);
            return c == 0;
        }


        /**
         * Arrays.hashCode agrees with the byte-by-byte equality in equals, which keeps the
         * ConcurrentHashMap lookups in hmItems and hmEnsureCopy consistent.
         */
        @Override
        public int hashCode() {
            if (bytes != null) {
                return Arrays.hashCode(bytes);
            }

            return super.hashCode();
        }
    }

    /**
     * Global registry of every FileItem, keyed by digest or by a synthetic serial key. addItem
     * inserts with putIfAbsent, so each key maps to one item shared by all games that reference
     * it.
     */
    private final static ConcurrentHashMap<Md5Key, FileItem> hmItems = new ConcurrentHashMap<Md5Key, FileItem>();
    /**
     * Maps a pathInGame to the item last registered for it by Game.registerPath. It is shared by
     * all games, and a later registration replaces an earlier one.
     */
    static ConcurrentHashMap<String, FileItem> path2item = new ConcurrentHashMap<String, FileItem>();

    public final static boolean useIndependentMap = false;
    public final static boolean useTreeStructure = true;

    /**
     * When true, diagnostics go to debugWriter instead of the Android log, and debugWriter must
     * then be non-null. It also stops addRef from scheduling saves.
     */
    static boolean doTest;
    /**
     * Null until the init task ends. It holds an empty string on success, or the text built by
     * getUnknownReasonMSG when loading failed.
     */
    static String initError;
    static ScheduledExecutorService executor;

    /**
     * Root folder for all game folders, list files, state files and temporary downloads;
     * setLocation replaces it when initCache runs.
     */
    static File gameFiles = new File("C:\\temp");
    /**
     * Bit flags combined in FileItem.flags; several can be set at once, for example ItemDownloaded
     * together with ItemVerified after a checked download.
     */
    private final static int ItemDownloading = 1;
    private final static int ItemDownloaded = 2;
    private final static int ItemVerified = 4;
    private final static int ItemFailedToDownload = 8;
    //1 -> downloading -> {2,4,8}

    private final static int DownloadGameZip = 1;
    /**
     * Values for Game.status: the first means the game's single main zip item is fetched by
     * getVersionId2, the second means items in fileMap are fetched one by one by downloadItems.
     */
    private final static int DownloadIndividualFiles = 2;

    /**
     * Games waiting for downloads, polled by the fixed-delay task that onGameToBeDownloaded
     * starts. onGameToBeDownloaded checks contains before adding, so a game is queued once.
     */
    static ConcurrentLinkedQueue<Game> gamesToDownload = new ConcurrentLinkedQueue<Game>();
    /**
     * Configs by game code. getGameConfigByCode_m inserts with putIfAbsent, so two threads asking
     * for the same code get the same instance.
     */
    static ConcurrentHashMap<String, GameConfig> gcs = new ConcurrentHashMap<String, GameConfig>();
    /**
     * Period in milliseconds of the download check; the first check runs after twice this value,
     * that is 10000 ms, and later checks run 5000 ms apart.
     */
    static int timer2checkDownloadCompletion = 5000;

    /**
     * Items whose content already exists under at least one ref in a game folder; ensureCopy
     * drains this map and links or copies the content to the refs that lack it.
     */
    static ConcurrentHashMap<Md5Key, FileItem> hmEnsureCopy = new ConcurrentHashMap<Md5Key, FileItem>();
    static int notFromLocal;
    static int count = 0;
    static int doubt;
    static PrintWriter debugWriter;

    static Timer timer = new Timer();
    static Notifier notifier = new Notifier();

    /**
     * nSame counts digest collisions seen by addItem; nFileCopied counts stream copies made by
     * copyFile below API 26.
     */
    static int nSame;
    static int nFileCopied;

    /**
     * Decoded by fromHex when the class initializes. fromHex throws IllegalStateException on an
     * odd length or a non-hex character, which would make class initialization fail.
     */
    static byte[] favicon_ico = fromHex("89504E470D0A1A0A0000000D4948445200000001000000010100000000376EF924000000097048597300001C2000001C2001CD0F9B9E000000206348524D00007A25000080830000F9FF000080E9000075300000EA6000003A980000176F925FC546000000104944415478DA62F80F000000FFFF030001010100CC6333CB0000000049454E44AE426082");

    static void removeUnusedItems() {
    }

    static ScheduledFuture<?> downloadCheck;


    /**
     * Synchronized with releaseSlotFor, so loading[] and every Cdn.slots array change under the
     * class lock. An item already flagged as downloading gets back the global slot it holds.
     * Otherwise the item takes the first free global slot and a free slot on a Cdn of one of its
     * games, and the chosen ref, Cdn and indexes are stored on the item. Returns -1 when no Cdn is
     * known, all four global slots are taken, or no Cdn has room.
     */
    private static synchronized int acquireSlotFor(FileItem item) {
        if ((item.flags & ItemDownloading) != 0) {
            for (int i = 0; i < loading.length; i++) {
                if (loading[i] == item) {
                    return i;
                }
            }
            System.out.println("this should not happen");
        } else {

            // Gathers the Cdns of every game that references this item; the HashSet relies on
            // Cdn.equals and hashCode, so Cdns with the same baseUrl count once.
            HashSet<Cdn> cdnSet = new HashSet<Cdn>();
            for (GameFileRef ref: item.refs) {
                cdnSet.addAll(ref.game.cdnMap.values());
            }
            Cdn[] cdns = cdnSet.toArray(new Cdn[0]);
            if (cdns.length <= 0) {
                return -1;
            }

            // Only the first free global slot is considered: if no Cdn slot can be placed for it,
            // the method returns -1 without trying the other free entries.
            for (int i = 0; i < loading.length; i++) {
                if (loading[i] == null) {
                    int n;
                    n = 1;
                    // n starts at 1 and grows to the largest slots length seen, so k runs from 0
                    // up to that length minus one. Pass k admits only Cdns with at most k used
                    // slots, which fills the least-loaded Cdn first. Example: Cdn A has 2 of 4
                    // slots used and B has 0, so pass 0 picks B.
                    for (int k = 0; k < n; k++) {
                        for (Cdn cdn: cdns) {
                            if (cdn.slots.length > n) {
                                n = cdn.slots.length;
                            }
                            // countUsedSlots is evaluated twice; both calls run under the class
                            // lock, so the slots cannot change between them.
                            if (cdn.countUsedSlots() < cdn.slots.length &&
                                    cdn.countUsedSlots() <= k) {
                                for (GameFileRef ref: item.refs) {
                                    if (cdn.isForGame(ref.game)) {
                                        for (int j = 0; j < cdn.slots.length; j++) {
                                            if (cdn.slots[j] == null) {
                                                // Records both slot positions on the item so
                                                // releaseSlotFor can clear exactly these entries,
                                                // and marks it downloading so a second call returns
                                                // the same global slot.
                                                item.slot = i;
                                                loading[i] = item;
                                                item.ref = ref;
                                                item.cdn = cdn;
                                                item.cdnIndex = j;
                                                cdn.slots[j] = item;
                                                item.flags |= ItemDownloading;
                                                return i;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    return -1;
                }
            }
        }

        return -1;
    }


    /**
     * Four global download slots; a null entry is free. nIdleSlots counts them and
     * isDownloadingFor scans them.
     */
    static FileItem[] loading = new FileItem[4];

    /**
     * Clears the Cdn slot, then the global slot, then the downloading bit. If item.cdn is null the
     * first statement throws, and the Throwable is only printed, so the later two steps do not
     * run.
     */
    private static synchronized void releaseSlotFor(FileItem item) {
        try {
            item.cdn.slots[item.cdnIndex] = null;
            loading[item.slot] = null;
            item.flags &= ~ItemDownloading;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the array without the class lock, so the count is a snapshot; downloadItems uses it
     * only to decide how many download tasks to submit.
     */
    static int nIdleSlots() {
        int idle = 0;
        for (FileItem item : loading) {
            if (item == null) {
                idle++;
            }
        }
        return idle;
    }


    /**
     * Source of the synthetic keys made by Md5Key(int); incrementAndGet makes the first serial 1,
     * and each call gives a distinct value.
     */
    static AtomicInteger itemSerial = new AtomicInteger();

    /**
     * The new item always receives a fresh synthetic key from addItem, so putIfAbsent cannot
     * collide and the returned item is the one stored in hmItems.
     */
    public static FileItem newItem() {
        FileItem fi = new FileItem();
        addItem(fi);
        return fi;
    }

    // returns the item already registered under the same md5, or null if this one was added
    private static FileItem addItem(FileItem item) {
        // Items parsed from a list or loaded from state already carry a digest; only items built
        // without one get a serial key here, so that every item can live in hmItems.
        if (item.md5Key == null) {
            item.md5Key = new Md5Key(itemSerial.incrementAndGet());
        }

        // putIfAbsent makes registration atomic. On a collision this item is not stored: its refs
        // are merged into the existing one, and the existing item's missing content type, encoding
        // and zero size are filled in. Callers must continue with the returned item, as
        // loadLocalConfig and download_do2 do.
        FileItem prev = hmItems.putIfAbsent(item.md5Key, item);
        if (prev != null) {
            nSame++;
            if (!item.refs.isEmpty()) {
                for (GameFileRef ref: item.refs) {
                    prev.addRef(ref);
                }
            }

            if (prev.contentType == null) {
                prev.contentType = item.contentType;
            }
            if (prev.contentEncoding == null) {
                prev.contentEncoding = item.contentEncoding;
            }
            if (prev.size == 0) {
                prev.size = item.size;
            }
        }

        return prev;
    }

    /**
     * Deletes only the direct children of gameFiles whose names end in .tmp. listFiles returns
     * null when the folder does not exist, which makes the loop throw a NullPointerException.
     */
    static void clearAllTmpFiles() {
        File[] files = gameFiles.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                if (s.endsWith(".tmp")) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        for (File f: files) {
            f.delete();
        }
    }

    /**
     * Resets usedState on each registered item; getVersionId2 and checkGame call it after a zip or
     * a list download.
     */
    static void clearStateUsed() {
        for (Enumeration<FileItem> ie = hmItems.elements(); ie.hasMoreElements();) {
            ie.nextElement().usedState = 0;
        }
    }

    /**
     * Receives download events for a GameConfig. The callbacks run on executor threads, so an
     * implementation must hop to the GL thread itself before touching scripts, as Notifier does.
     */
    public interface DownloadListener {
        void onFailed(DownloadException e);

        void onDone(GameConfig config);

        void onProgress(GameConfig config, int percent);
    }

    /**
     * Coalesces download events before forwarding them to scripts on the GL thread. Progress and
     * done events are keyed by game code, so several events for one game between flushes collapse
     * into one call. Failures are queued and sent at most one per minInterval.
     */
    private static class Notifier implements DownloadListener {

       ConcurrentHashMap<String, GameConfig> progressMap = new ConcurrentHashMap<String, GameConfig>();
       ConcurrentHashMap<String, GameConfig> doneMap = new ConcurrentHashMap<String, GameConfig>();
       ConcurrentLinkedQueue<DownloadException> failures = new ConcurrentLinkedQueue<DownloadException>();
       /**
        * Minimum gap in milliseconds between two error events; lastEvent records when the last one
        * was sent.
        */
       long minInterval = 1000;
       long lastEvent;
       AtomicBoolean flushing = new AtomicBoolean();

       private Notifier() {
        }

       /**
        * The compareAndSet guard skips this call while another flush runs. Events added during
        * that run stay in the maps until the next scheduled flush, and every on* callback
        * schedules one.
        */
       private void flush() {
           if (flushing.compareAndSet(false, true)) {
               try {
                   flushAll();
               } catch (Throwable e) {
                   e.printStackTrace();
               } finally {
                   flushing.set(false);
               }
           }
       }

       /**
        * Hops from an executor thread to the GL thread, where evalGL calls are made.
        */
       private void postFlush() {
           try {
               NativeAPI.appActivity.runOnGLThread(flushTask);
           } catch (Throwable e) {
               e.printStackTrace();
           }
       }

       Runnable flushTask = () -> flush();

       /**
        * Each key is taken out with remove before the call, so a value put again during the loop
        * is kept for the next flush. The progress call sends game.getPercent() read at flush time,
        * not the percent passed to onProgress.
        */
       void flushAll() {
           for (Enumeration<String> ie = progressMap.keys(); ie.hasMoreElements(); ) {
               String key = ie.nextElement();
               GameConfig config = progressMap.remove(key);
               if (config != null) {
                   NativeAPI.evalGL("bk.hotupdate.download_zip_JSB_progress(" + JSONObject.quote(config.code) + "," + config.game.getPercent() + ");");
               }
           }

           for (Enumeration<String> ie = doneMap.keys(); ie.hasMoreElements(); ) {
               String key = ie.nextElement();
               GameConfig config = doneMap.remove(key);
               if (config != null) {
                   NativeAPI.evalGL("bk.hotupdate.download_zip_JSB_done(" + JSONObject.quote(config.code) + ");");
               }
           }

           // Sends at most one queued failure per call, and only when more than minInterval has
           // passed since the last one. If more remain, another flush is scheduled a minInterval
           // later, so a burst of failures is spread out about one per second.
           long now = System.currentTimeMillis();
           if (lastEvent + minInterval < now) {
               DownloadException ex = failures.poll();
               if (ex != null) {
                   GameConfig config = ex.config;
                   String code = config != null ? config.code : "";
                   NativeAPI.evalGL("bk.hotupdate.download_zip_JSB_error(" + JSONObject.quote(code) + "," + ex.errorCode + "," + JSONObject.quote(ex.getMessage()) + ");");
                   lastEvent = now;
               }
           }
           if (!failures.isEmpty()) {
               scheduleFlush(minInterval);
           }
       }

       /**
        * Any positive delay waits minInterval milliseconds, whatever value is passed. Zero posts
        * the flush to the GL thread at once.
        */
       void scheduleFlush(long delayMS) {
           if (delayMS > 0) {
               NativeAPI.executor.schedule(() -> postFlush() , minInterval, TimeUnit.MILLISECONDS);
           } else {
               NativeAPI.appActivity.runOnGLThread(flushTask);
           }
        }

       @Override
       public void onFailed(DownloadException e) {
           Log.i(tag, "failed to download:" + e.errorCode + " : " + e.getMessage());
           failures.add(e);
           scheduleFlush(0);
       }

       @Override
       public void onDone(GameConfig config) {
           Log.i(tag, config.name + " " + config.code + " downloaded successfully.");
           doneMap.put(config.code, config);
           scheduleFlush(0);
        }

       @Override
       public void onProgress(GameConfig config, int percent) {
           Log.i(tag, config.code + " downloaded " + percent + "%");
           progressMap.put(config.code, config);
           scheduleFlush(0);
       }
   }


   /**
    * Builds a JSON summary of disk use under gameFiles and its sibling folders. links and files
    * are counters that sizeOfDir and appendGames update, and statisticJson resets them before each
    * run.
    */
   static private class StorageStatistic {
        int links;
        int files;

        /**
         * Sums file lengths recursively. On API 26 and above a symbolic link to a file is counted
         * in links and left out of the total, so shared content is not counted twice. Below API 26
         * the check is skipped and a link counts with its target's length. isDirectory follows
         * links, so a link to a folder is walked.
         */
        private long sizeOfDir(File folder) {
            if (!folder.isDirectory()) {
                throw new IllegalStateException("should be called with folder");
            }

            long total = 0;
            File[] files = folder.listFiles();
            for (File file: files) {
                long ln;
                if (file.isDirectory()) {
                    ln = sizeOfDir(file);
                } else {
                    boolean bFile = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Path filePath = file.toPath();
                            BasicFileAttributes attributes = Files.readAttributes(
                                    filePath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                            if (attributes.isSymbolicLink()) {
                                links++;
                                bFile = false;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bFile) {
                        this.files++;
                        ln = file.length();
                    } else {
                        continue;
                    }
                }

                total += ln;
            }

            return total;
        }

        /**
         * Writes a "games" object holding each game folder's size, then filesGames (plain files at
         * the top level), totalGames, files and links, all inside that object. Example: folders A
         * of 100 bytes and B of 50 plus a 10-byte file give
         * {"A":100,"B":50,"filesGames":10,"totalGames":160,...}.
         */
        private long appendGames(StringBuilder sb) {
            File[] games = gameFiles.listFiles();
            long totalFiles = 0;
            long totalGames = 0;

            boolean firstTime = true;
            sb.append("\"games\":{");
            for (File game: games) {
                long ln;
                String name = game.getName();
                if (game.isDirectory()) {
                    ln = sizeOfDir(game);
                    if (firstTime) {
                        firstTime = false;
                    } else {
                        sb.append(',');
                    }
                    sb.append('\"');
                    sb.append(name);
                    sb.append("\":");
                    sb.append(ln);
                } else {
                    files++;
                    ln = game.length();
                    totalFiles += ln;
                }
                totalGames += ln;
            }

            // A comma is needed only when at least one folder entry was written; otherwise
            // filesGames follows the opening brace directly.
            if (!firstTime) {
                sb.append(',');
            }
            sb.append("\"filesGames\":");
            sb.append(totalFiles);
            sb.append(",\"totalGames\":");
            sb.append(totalGames);
            sb.append(",\"files\":");
            sb.append(files);
            sb.append(",\"links\":");
            sb.append(links);
            sb.append("}");
            return totalGames;
        }

        /**
         * The total starts from appendGames' sum and then adds every sibling of gameFiles under
         * its parent: folders appear by name with their size, and plain files are added to a byte
         * total. The counters carry over from appendGames, so the last files and links values
         * cover the whole walk.
         */
        private String statisticJson() {
            links = 0;
            files = 0;
            StringBuilder sb = new StringBuilder("{");
            long totalGames = appendGames(sb);

            // gameFiles is skipped in this loop because appendGames already counted it.
            File[] children = gameFiles.getParentFile().listFiles();
            long totalFiles = 0;
            for (File d: children) {
                long ln;
                if (d.isDirectory()){
                    if (d.equals(gameFiles)) {
                        continue;
                    }
                    ln = sizeOfDir(d);
                    String name = d.getName();
                    sb.append(',');
                    sb.append('\"');
                    sb.append(name);
                    sb.append("\":");
                    sb.append(ln);
                } else {
                    ln = d.length();
                    totalFiles += ln;
                }
                totalGames += ln;
            }

            sb.append(",\"files\":");
            sb.append(totalFiles);
            sb.append(",\"total\":");
            sb.append(totalGames);
            sb.append(",\"files\":");
            sb.append(files);
            sb.append(",\"links\":");
            sb.append(links);
            sb.append("}");
            String json = sb.toString();
            Log.i(tag, json);
            return json;
        }
    }

    static String tag = "Unzipper";
    /**
     * downloadItems gives up on an item once its tryCount exceeds this value, which takes at least
     * four attempts.
     */
    static int tryMax = 3;

    /**
     * Deletes depth first, so a folder is emptied before its own delete. The folder passed in is
     * emptied but kept. Failed deletes are only logged.
     */
    public static void deleteFiles(File folder) {
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file);
            }

            boolean result = file.delete();
            if (!result) {
                Log.i(tag,  result + " deleted:" + file.getAbsolutePath());
            }
        }
    }


    static StorageStatistic statistic;

    /**
     * Creates the StorageStatistic on first use and keeps it. The instance counters are reset on
     * each call, so one instance can be reused.
     */
    public static String statistic() {
        if (statistic == null) {
            statistic = new StorageStatistic();
        }
        return statistic.statisticJson();
    }

    public static String storage() {
        return statistic();
    }


    /**
     * Builds "class : message stack:" followed by file, method and line of up to five frames; this
     * text becomes the message of error-code -1 failures and of initError.
     */
    public static String getUnknownReasonMSG(Throwable e) {
        StackTraceElement[] traces = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName());
        sb.append(" : ");
        sb.append(e.getMessage());
        sb.append(" stack:");
        if (traces.length > 0) {
            for (int i = 0; i < 5; i++) {
                StackTraceElement elem = traces[i];
                if (elem != null) {
                    sb.append(' ');
                    sb.append(elem.getFileName());
                    sb.append(":");
                    sb.append(elem.getMethodName());
                    sb.append(":");
                    sb.append(elem.getLineNumber());
                }
            }
        }

        return sb.toString();
    }


    public static GameConfig getGameConfigByCode(String code) {
        return gcs.get(code);
    }

    static Game getGameByFolderName(File dir) {
        return Game.byDir.get(dir);
    }

    public static void clearAllFiles() {
        deleteFiles(gameFiles);
    }

    /**
     * Returns the value of getPercent, the larger of the zip and per-file progress, from 0 to 100.
     * Falling back to getGameConfigByCode_m creates a config when none exists, so config is never
     * null here; a config not yet bound to a game reports 0.
     */
    public static int canLoadFromLocal(String gameCode) {
        GameConfig config = getGameConfigByCode(gameCode);
        if (config == null){
            config = getGameConfigByCode_m(gameCode);
        }

        int p = 0;
        if (config.game != null) {
            p = config.game.getPercent();
        }

        Log.e(tag, "canLoadFromLocal for " + gameCode + ":% " + p);

        return p;
    }

    /**
     * versionOrZero returns the first line of the loaded list file, or "0" when nothing has been
     * loaded, so scripts can compare it with the version they want.
     */
    public static String getVersionId(String gameCode) {
        GameConfig config = getGameConfigByCode_m(gameCode);
        String version = "0";
        if (config.game != null) {
            version = config.game.versionOrZero();
        }

        Log.e(tag, "getVersionId for " + gameCode + ":" + version);
        return version;
    }

    /**
     * Entry point for a per-file download: attaches the shared notifier so events reach scripts,
     * then starts the asynchronous version check.
     */
    public static void downloadToLocal(String gameCode, String version, String urlBase) {
        Log.e(tag, "downloadToLocal for " + gameCode + ":" + version + ":" + urlBase);
        GameConfig config = getGameConfigByCode_m(gameCode);
        config.setListener(notifier);
        download(config, version, urlBase);
    }

    /**
     * Non-blocking check; wait4InitDone is the blocking form.
     */
    public static boolean testInitDone() {
        return bInited;
    }

    /**
     * Blocks until the init task sets bInited and calls notifyAll on init. The flag is rechecked
     * while holding the monitor, and the task takes the same monitor to notify, so a wake-up
     * between the check and wait is not lost. Returns the empty string on success. If initCache
     * never runs, this waits indefinitely.
     */
    public static String wait4InitDone() {
        if ((initError != null) || bInited) {
            return initError;
        }

        while (!bInited) {
            synchronized (init) {
                if (bInited) {
                    break;
                } else {
                    try {
                        init.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return initError;
    }

    /**
     * Calls the script hook with the code and message; the message is placed between single quotes
     * in the script text.
     */
    private static void notifyInitEnd(int code, String msg) {
        NativeAPI.evalGL("bk.alert.onInitEnd(" + code + ",'" + msg + "');");
    }

    /**
     * Walks the queue in order, and the first game whose downloadNext returns normally ends the
     * call, so each check advances one game. A game whose downloadNext throws lets the next one be
     * tried.
     */
    static void globalCheckDownTasks() {
        if (!gamesToDownload.isEmpty()) {
            for (Game game: gamesToDownload) {
                try {
                    game.downloadNext();
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.i(tag, "all games were downloaded");
        }
    }

    /**
     * Get-or-create: putIfAbsent decides between racing creators, and the loser returns the
     * winner's instance, so every caller for one code shares a config. The name is a placeholder
     * built from the code.
     */
    public static GameConfig getGameConfigByCode_m(String code) {
        GameConfig gameConfig = getGameConfigByCode(code);
        if (gameConfig == null) {
            String name = "name for " + code;
            gameConfig = new GameConfig(name, code);
            GameConfig first = gcs.putIfAbsent(code, gameConfig);
            if (first == null) {
                return gameConfig;
            } else {
                return first;
            }
        } else {
            return gameConfig;
        }
    }


    /**
     * Checks the archive's MD5 against md5Want (case ignored) before extracting anything, then
     * writes every file entry under pathTo. The result goes to onUnzipInfo: code 0 with message
     * "0", or -1 with the exception message. fn, the archive name without folder or extension,
     * labels the result.
     */
    public static void unzip_do(String pathFrom, String pathTo, String md5Want) {
        int code = 0;
        String msg = "unknown";
        String fn = "unknown";

        try {
            // Example: "/x/abc.zip" gives periodAt 6 and slashAt 2, so fn is "abc". Without a dot,
            // periodAt is -1 and substring throws, which is caught, and fn stays "unknown".
            int periodAt = pathFrom.lastIndexOf('.');
            int slashAt = pathFrom.lastIndexOf('/', periodAt - 1);
            fn = pathFrom.substring(slashAt + 1, periodAt);

            File file = new File(pathFrom);
            String downloadDigest = toHex(FileItem.md5Of(file));
            if (!downloadDigest.equalsIgnoreCase(md5Want)) {
                throw new Exception("md5:" + downloadDigest + " is not expected:" + md5Want);
            }

            Log.i(tag, "hotupdate: md5 consistent");
            if (!pathTo.endsWith("/")) {
                pathTo = pathTo + "/";
            }

            Log.i(tag, "unzip to: " + pathTo);

            ZipFile zipFile;
            // On API 24 and above entry names are decoded as cp1252. Older versions use the
            // default constructor, which decodes as UTF-8, and so does the fallback when the
            // charset constructor throws.
            Charset charset = Charset.forName("cp1252");
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    zipFile = new ZipFile(pathFrom, charset);
                } else {
                    zipFile = new ZipFile(pathFrom);
                }
            } catch (Throwable e) {
                zipFile = new ZipFile(pathFrom);
            }
            Enumeration<? extends  ZipEntry> entries = zipFile.entries();

            // Every file entry's canonical path must start with this canonical base plus
            // separator. An entry such as "../x.js", which resolves outside pathTo, aborts the
            // whole extraction with an exception, and files written before it remain.
            String basePath = new File(pathTo).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }

            int dirs = 0;
            int files = 0;
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String p = (pathTo + entry.getName()).replace('\\', '/');

                // Directory entries are only counted; save creates each file's parent folders, so
                // empty directories in the archive are not created.
                if (entry.isDirectory()) {
                    dirs++;
                } else {
                    String outPath = new File(p).getCanonicalPath();
                    if (!outPath.startsWith(basePath)) {
                        throw new Exception("entry is outside of the target folder:" + entry.getName());
                    }
                    files++;
                    InputStream is = zipFile.getInputStream(entry);
                    save(is, p);
                    is.close();
                }
            }
            zipFile.close();

            msg = "unzipped files:" + files + " dirs:" + dirs;
            Log.i(tag, msg);
            // The log message is replaced by "0" before reporting, so success always reaches
            // scripts as code 0 with message "0".
            msg = "0";
        } catch (Throwable e) {
            e.printStackTrace();
            code = -1;
            msg = "exception:" + e.getMessage();
        }

        NativeAPI.evalGL("bk.hotupdate.onUnzipInfo("+ JSONObject.quote(fn) +"," + code + "," + JSONObject.quote(msg) + ")");
    }

    /**
     * Returns 0 at once; the real outcome arrives later through onUnzipInfo, from the executor
     * thread.
     */
    public static int unzip(String pathFrom, String pathTo, String md5Want) {
        NativeAPI.executor.submit(() -> unzip_do(pathFrom, pathTo, md5Want));
        return 0;
    }

    /**
     * Creates missing parent folders, overwrites any existing file, copies in 4 KB chunks, then
     * closes both streams. It returns true whenever it returns; any IOException goes to the
     * caller.
     */
    static boolean save(InputStream is, String path) throws IOException {
        File file = new File(path);
        File folder = file.getParentFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }

        FileOutputStream fos = new FileOutputStream(file);
        BufferedOutputStream os = new BufferedOutputStream(fos);
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            os.write(buf, 0, n);
        }

        os.flush();
        os.close();
        is.close();

        return true;
    }

    /**
     * The game folder comes from the URL path, so configs that use the same base URL share one
     * Game. The list is expected at urlBase/ListDocuments.txt, and the version check runs on the
     * executor.
     */
    public static void download(GameConfig config, String version, String urlBase) {
        Game game = Game.forUrl(urlBase);
        game.addConfig(config);
        game.listUrl = urlBase + "/ListDocuments.txt";
        config.downloadAsync(version, urlBase);
    }

    public static void newGame() {

    }

    /**
     * Binds the config to the game for this URL without starting any download.
     */
    public static GameConfig getGame(String code, String url) {
        Game game = Game.forUrl(url);
        GameConfig config = getGameConfigByCode_m(code);
        game.addConfig(config);
        return config;
    }

    /**
     * Returns the text after the first "gamecode=" up to the next '&' or the end. Example:
     * "...?token=a&gamecode=G1&x=2" gives "G1". Throws IllegalStateException when the key is
     * missing.
     */
    public static String getGameCodeFromURL(String url) {
        final String key = "gamecode=";
        int start = url.indexOf(key);
        if(start == -1) {
            throw new IllegalStateException("no game code in the url:" + url);
        }

        start = start + key.length();
        int end = url.indexOf('&', start);
        if (end != -1) {
            return url.substring(start, end);
        } else {
            return url.substring(start);
        }
    }

    /**
     * Turns a request URL into a path inside the game. Without a query the CDN base is stripped:
     * base B and URL B/img/a.png give "/img/a.png". A config script URL ending ".js?t=1" keeps
     * everything up to ".js", and a URL with token and gamecode maps to "/index.html". All other
     * cases, and a null cdn, give null after printing a stack trace where noted.
     */
    static String getPathInGame(String url, Cdn cdn) {
        if (cdn != null) {
            if (url.indexOf('?') == -1) {
                if (url.startsWith(cdn.baseUrl)) {
                    return url.substring(cdn.baseUrl.length());
                }
                try {
                    throw new Exception("this should not happen");
                } catch (Throwable e) {
                    e.printStackTrace();
                    return null;
                }
            }

            if (url.indexOf("config.") != -1) {
                int jsAt = url.indexOf(".js?t=1");
                if (jsAt != -1) {
                    jsAt += 3;
                    return url.substring(cdn.baseUrl.length(), jsAt);
                }
            }

            if (url.indexOf("?token=") != -1 && url.indexOf("gamecode=") != -1) {
                return "/index.html";
            }
            return null;
        }

        try {
            throw new Exception("this should not happen");
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits the URL after "hot_2/" into a base that keeps "hot_2/" and a relative part. The value
     * of the first query pair becomes the zip MD5, and the relative name up to its first dot
     * becomes the game code. Example: relative part "G1.zip?md5=ABC" gives code "G1" and MD5 text
     * "ABC". Without a query the MD5 text is empty, and download_do2 rejects it because it does
     * not decode to 16 bytes.
     */
    public static void download_do(String url, String md5Want) {
        try {
            String urlRelStr = "hot_2/";
            int hot2At = url.indexOf("hot_2/");
            if (hot2At == -1) {
                NativeAPI.evalGL("bk.hotupdate.download_zip_JSB_error('2700001',-1," + JSONObject.quote("no hot_2 in url:" + url) + ")");
            } else {
                int idx = hot2At + urlRelStr.length();
                String urlBase = url.substring(0, idx);
                String urlRel = url.substring(idx);
                String md5zip = "";

                int questionMark = urlRel.indexOf('?');
                if (questionMark != -1) {
                    String[] pair = urlRel.substring(questionMark + 1).split("=");
                    urlRel = urlRel.substring(0, questionMark);
                    md5zip = pair[1];
                }

                Log.i(urlRelStr, "urlRel:" + urlRel);

                download_do2(urlBase, urlRel.split("\\.")[0], md5zip);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            NativeAPI.evalGL("bk.hotupdate.download_zip_JSB_error('2700001',-1," + JSONObject.quote("uncaught exception:" + e.getMessage()) + ")");
        }
    }

    /**
     * Starts a whole-archive download: the game is the folder gameFiles/<code>, and its main item
     * is keyed by the archive's MD5. md5zip must decode to exactly 16 bytes, otherwise the
     * IllegalStateException is caught and reported as an error event.
     */
    public static void download_do2(String urlBase, String gameCode, String md5zip) {
        try {
            String code = gameCode;
            String urlRel = code + ".zip";
            Log.i("hot_2/", "urlRel:" + urlRel);

            urlRel.split(".");
            Game game = Game.forId(code);

            byte[] fullZipMD5 = fromHex(md5zip);
            if (fullZipMD5.length != 16) {
                throw new IllegalStateException("md5 length is not right");
            }

            Md5Key key = new Md5Key(fullZipMD5);

            // zipMd5 is assigned only in the branch below, so every later request for the same
            // game, with the same MD5 or another, only produces an error event naming the archive
            // already requested.
            if (game.zipMd5 != null) {
                if (game.zipMd5.compareKey(key) == 0) {
                    Log.i("hot_2/", "downlading requested more than once");
                }
                NativeAPI.evalGL("bk.hotupdate.download_zip_JSB_error("+ JSONObject.quote(code) +",-1,'is downloading version:" + game.version2 + " md5zip:" + toHex(game.zipMd5.bytes) + ":" + md5zip +"')");
            } else {
                game.zipMd5 = key;
                game.url = urlBase;
                FileItem item;

                GameConfig config = Unzipper.getGameConfigByCode_m(code);
                if (notifier == null) {
                    NativeAPI.evalGL("bk.hotupdate.download_zip_JSB_error("+ JSONObject.quote(code) +",-1,'event listener is null')");
                } else {
                    config.setListener(notifier);
                }

                game.addConfig(config);

                // Reuses an item the game already lists under this name. Otherwise a new item
                // keyed by the archive MD5 goes through addItem, and an item already registered
                // under that digest is used instead.
                FileItem mainItem = game.findItem(urlRel);
                if (mainItem == null) {
                    Log.i("hot_2/", "item is null");
                    item = new FileItem();
                    item.md5Key = key;
                    FileItem prev = addItem(item);
                    if (prev != null) {
                        item = prev;
                    }
                } else {
                    item = mainItem;
                }
                GameFileRef ref = new GameFileRef(urlRel, urlRel, game);
                item.addRef(ref);
                // verified makes downloadItems drop the item from fileMap and makes
                // linkOrCopyFiles skip it, so the archive stays at its temporary path for
                // getVersionId2 to check.
                item.verified = true;
                game.mainItem = item;
                game.cdnFor(urlBase);
                game.wantDownload = true;
                // Set here so downloadNext proceeds even if loadCachedGames has not run, since
                // this path does not need the cached lists.
                allItemsLoaded_init = true;
                item.registerForGames();
                Unzipper.onGameToBeDownloaded(game);
                // The queued downloadNext calls markUrgent, so the archive is fetched by
                // getVersionId2 through the main item.
                game.scheduleDownloadNext();

            }
        } catch (Throwable e) {
            e.printStackTrace();
            NativeAPI.evalGL("bk.hotupdate.download_zip_JSB_error('2700001',-1," + JSONObject.quote("uncaught exception:" + e.getMessage()) + ")");
        }
    }

    /**
     * The url argument is the base URL; the work runs on the executor captured here. Without one,
     * only an error event is sent.
     */
    public static void download(String url, String gameCode, String md5zip) {
        executor = NativeAPI.executor;
        if (executor != null) {
            executor.submit(() -> download_do2(url, gameCode, md5zip));
        } else {
            NativeAPI.evalGL("bk.hotupdate.download_zip_JSB_error("+ JSONObject.quote(gameCode) +",-1,'no executor')");
        }
    }

    /**
     * Binds games listed in dirs_games.txt, parses each game's list from disk, and starts copying
     * content already present. A failure in one game is printed and the rest still load.
     * allItemsLoaded_init is set last, because downloadNext refuses to run before it.
     */
    public static void loadCachedGames() {
        Game.loadGameList();
        int line = 0;
        for (Enumeration<Game> ie = Game.byDir.elements(); ie.hasMoreElements();) {
            line++;
            Game game = ie.nextElement();
            try {
                game.loadLocalConfig();
                Log.i(tag, line + " " + game.id + " need download: " + game.fileMap.size() + "/" + game.listCount + " downloaded:" + game.percent + "%");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        ensureCopy();
        allItemsLoaded_init = true;
    }

    /**
     * Set once and not cleared anywhere, so scanLocation's work runs at most once per process.
     */
    static AtomicBoolean deleting = new AtomicBoolean();
    /**
     * Submits one task that visits each folder under gameFiles belonging to a known Game and
     * deletes files its list does not name. executor must already be set, which initCache does
     * before calling this.
     */
    public static void scanLocation() {
        executor.submit(() -> {
            if (deleting.compareAndSet(false, true)) {
                try {
                    long unused = 0;
                    File dir = gameFiles;
                    File[] files = dir.listFiles();

                    for (File file : files) {
                        if (file.isDirectory()) {
                            try {
                                Game game = getGameByFolderName(file);
                                if (game != null) {
                                    unused += deleteUnused(file.getAbsolutePath(), game, file);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.i(tag, "unused delete:" + unused);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the number of files deleted from one game folder, recursing into subfolders.
     * folderOfGame is kept as the top folder, so nested files still get paths relative to the game
     * root.
     */
    static int deleteUnused(String folderOfGame, Game game, File file) {
        int deleted = 0;
        int folderLen = folderOfGame.length();
        File[] files = file.listFiles();
        for (File sub: files) {
            if (sub.isDirectory()) {
                deleted += deleteUnused(folderOfGame, game, sub);
            } else {
                // Example: game folder /g/A and file /g/A/img/x.png give "/img/x.png"; backslashes
                // become slashes to match list paths.
                String path = sub.getAbsolutePath().substring(folderLen).replace('\\', '/');
                // The list file itself is kept. Any other file counts as unused when findItem
                // finds no item for this path in this game.
                if (!path.equals("/ListDocuments.txt") && game.findItem(path) == null) {
                    try {
                        FileInputStream fls = new FileInputStream(sub);
                        BufferedInputStream bfs = new BufferedInputStream(fls);
                        // The digest is computed from the file's content so it can be matched with
                        // an item another game still references; calculateMD5_g closes the stream.
                        byte[] md5Local = calculateMD5_g(bfs);
                        Md5Key key = new Md5Key(md5Local);
                        FileItem item = hmItems.get(key);
                        // Link repair needs API 26 file attributes, a registered item with this
                        // digest, and symbolic links that have not been found unusable.
                        if (item != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shouldTrySymbolicLink_g()) {
                            Path sp = sub.toPath();
                            BasicFileAttributes srcStt = Files.readAttributes(sp, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                            if (!srcStt.isSymbolicLink()) {
                                // keep one real copy of the content and point the other references to it
                                HashSet<Path> set = new HashSet<Path>();
                                // Collects the real paths of every ref's file, following links for
                                // files that exist, so several links to one copy collapse to one
                                // entry.
                                for (GameFileRef ref2: item.refs) {
                                    File file2 = ref2.getFile();
                                    Path ph2 = file2.toPath();
                                    if (file2.exists()) {
                                        ph2 = ph2.toRealPath();
                                    }
                                    set.add(ph2);
                                }

                                // Removing this file's own real path leaves only the other copies;
                                // the first of them becomes the link target.
                                Path dstReal = sp.toRealPath();
                                set.remove(dstReal);
                                Path[] paths = set.isEmpty() ? null : set.toArray(new Path[0]);

                                Path dst = paths == null ? null: paths[0];
                                if (dst != null) {
                                    boolean success = false;
                                    File dstFile = dst.toFile();
                                    for (GameFileRef ref2: item.refs) {
                                        File file2 = ref2.getFile();
                                        Path ph2 = file2.toPath();
                                        // Refs whose resolved path is still in the set are the
                                        // other copies themselves and are skipped; only refs
                                        // outside it are re-pointed.
                                        if (set.contains(file2.exists() ? ph2.toRealPath() : ph2)) {
                                            continue;
                                        }

                                        BasicFileAttributes src2 = Files.readAttributes(ph2, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                                        // Only a ref that is already a symbolic link is replaced,
                                        // by deleting it and linking it to dst; regular files are
                                        // left alone.
                                        if (src2.isSymbolicLink()) {
                                            Files.delete(ph2);
                                            if (dstFile == null) {
                                                Files.move(sp, ph2);
                                                dst = file2.toPath();
                                                dstFile = file2;
                                                success = true;
                                            } else {
                                                Files.createSymbolicLink(ph2, dst);
                                            }
                                        }
                                    }
                                    // success is set only on the branch that moves this file into
                                    // place, and then the file is not deleted; in every other case
                                    // it is deleted and counted below.
                                    if (success) {
                                        continue;
                                    }
                                }
                            }
                        }
                        sub.delete();
                        deleted++;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return deleted;
    }


    static void initCache(ScheduledExecutorService pool) {
        // Uses the app's private folder obtained from Context.getDir with the name "gameFiles",
        // which Android creates if missing.
        File dir = NativeAPI.appActivity.getDir("gameFiles", Context.MODE_PRIVATE);
        initCache(pool, dir);
    }



    /**
     * Sets the executor and the storage folder at once, then loads on the pool. init.compareAndSet
     * runs the load only once however often this is called. The order matters: lists are parsed
     * before loadState registers state entries, and scanLocation comes last. bInited is set after
     * initError, and then waiters on init are woken.
     */
    public static void initCache(ScheduledExecutorService pool, File dir) {
        executor = pool;
        setLocation(dir);

        pool.submit(() -> {
            if (init.compareAndSet(false, true)) {
                try {
                    loadCachedGames();

                    loadState();

                    //delete unused
                    scanLocation();
                    initError = "";
                } catch (Throwable e) {
                    initError = Unzipper.getUnknownReasonMSG(e);
                    e.getStackTrace();
                }

                bInited = true;
                synchronized (init) {
                    init.notifyAll();
                }
            }
        });
    }

    /**
     * Drains the map in a single executor task. remove(key) hands each item to exactly one task
     * even if ensureCopy is called again before the first task ends, and a failure on one item
     * does not stop the others.
     */
    static void ensureCopy() {
        if (!hmEnsureCopy.isEmpty()) {
            executor.submit(()->{
                try {
                    for (Enumeration<Md5Key> ke = hmEnsureCopy.keys(); ke.hasMoreElements();) {
                        Md5Key key = ke.nextElement();
                        FileItem item = hmEnsureCopy.remove(key);
                        if (item != null) {
                            try {
                                item.copyToGameDir();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        }
    }

    static boolean bInited;
    /**
     * Serves both as the once-only guard for the init task and as the monitor that wait4InitDone
     * waits on.
     */
    static AtomicBoolean init = new AtomicBoolean();

    static void saveMap() {

    }

    /**
     * A download source identified by baseUrl; instances with the same base URL are equal. Its
     * four slots hold the items it is serving, filled and cleared under the class lock by
     * acquireSlotFor and releaseSlotFor.
     */
    public static class Cdn implements Comparable {
        public String baseUrl;
        final FileItem[] slots = new FileItem[4];

        int countUsedSlots() {
            int n = 0;
            for (FileItem slot: slots) {
                if (slot != null) {
                    n++;
                }
            }
            return n;
        }

        /**
         * A null argument ranks this Cdn lower (-1); otherwise base URLs compare as strings.
         */
        public int compareCdn(Cdn cdn) {
            return cdn == null ? -1 : this.baseUrl.compareTo(cdn.baseUrl);
        }

        /**
         * Returns true for every game, so acquireSlotFor may use any Cdn of any game that
         * references the item.
         */
        boolean isForGame(Game game) {
            return true;
        }

        @Override
        public int compareTo(Object o) {
            return compareCdn((Cdn) o);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            Cdn cdn = (Cdn) o;

            return baseUrl != null ? baseUrl.equals(cdn.baseUrl) : false;
        }

        @Override
        public int hashCode() {
            return baseUrl.hashCode();
        }

    }
    /**
     * Global registry of Cdns by base URL, so games that use the same base share one Cdn and its
     * four slots.
     */
    static ConcurrentHashMap<String, Cdn> cdns_g = new ConcurrentHashMap<String, Cdn>();
    static boolean allItemsLoaded_init;

    /**
     * Returns the instance that ends up registered; when another thread registered the same base
     * first, the argument is dropped and callers must use the return value.
     */
    public static Cdn addCDN_g(Cdn cdn) {
        if (cdn.baseUrl == null) {
            throw new NullPointerException();
        }
        Cdn prev = cdns_g.putIfAbsent(cdn.baseUrl, cdn);
        if (prev != null) {
            return prev;
        }
        return cdn;
    }

    /**
     * Get-or-create by base URL; addCDN_g settles races, so two callers always get the same
     * instance.
     */
    public static Cdn whichCDN_g(String baseUrl) {
        Cdn cdn = cdns_g.get(baseUrl);
        if (cdn == null) {
            Cdn created = new Cdn();
            created.baseUrl = baseUrl;
            cdn = addCDN_g(created);
        }
        return cdn;
    }

    /**
     * One game's use of an item. path is the list path used in request URLs and as the key in the
     * game's fileMap; pathInGame is the name registered in path2item. file caches the resolved
     * location in the game folder. isOwner makes the game count the item's bytes toward progress
     * only once, and header keeps the raw list line.
     */
    static class GameFileRef {
        public boolean isOwner;
        String header;
        File file;
        Game game;
        String path;
        String pathInGame;

        /**
         * Gives pathInGame at least three dot-separated parts by inserting "x" placeholders:
         * "/img/a.png" becomes "/img/a.x.png" and "/README" becomes "/README.x.x". The split
         * covers the whole path, so a dot in a folder name counts too.
         */
        public GameFileRef(String path, Game game) {
            this.game = game;
            String[] split = path.split("\\.");
            if (split.length >= 3) {
                this.path = path;
            } else if (split.length == 2) {
                this.path = path;
                path = split[0] + ".x." + split[1];
            } else {
                this.path = path;
                path = path + ".x.x";
            }
            pathInGame = path;
        }

        public GameFileRef(String path, String pathInGame, Game game) {
            this.path = path;
            this.pathInGame = pathInGame;
            this.game = game;
        }

        /**
         * Resolves the file under the game folder on first call and caches it. Missing parent
         * folders are created as a side effect. Example: path "/img/a.png" gives slashAt 4 and the
         * file dir/img/a.png; "/a.png" gives slashAt 0 and dir/a.png.
         */
        public File getFile() {
            if (file == null) {
                File g = game.getDir();
                int slashAt = path.lastIndexOf('/');
                String fileName = path.substring(slashAt + 1);
                if (slashAt > 0) {
                    String folderPath = path.substring(0, slashAt);
                    File folder = new File(g, folderPath);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    g = folder;
                }


                file = new File(g, fileName);
            }
            return file;
        }
    }

    /**
     * Download state for one game folder. Instances are created by forUrl or forId and cached in
     * byDir, keyed by folder. fileMap holds the items still to be fetched, keyed by list path, and
     * an empty map means the game is complete. percent comes from bytesDone and totalBytes,
     * zipPercent from the main archive, and maxPercent is the highest value sent, which blocks
     * repeats.
     */
    public static class Game {
        /**
         * Window in milliseconds during which checkVersion and checkGame skip a new list download
         * after one started.
         */
        static long saveInterval = 60000;
        static ConcurrentHashMap<File, Game> byDir = new ConcurrentHashMap<File, Game>();

        long lastSave;
        long lastSaved;
        boolean enabled;
        private boolean wantDownload;
        public String version;
        public String listUrl;
        public String ipUrl;
        public int percent;
        public int zipPercent;
        public boolean dirty;
        public String id;
        FileItem mainItem;
        FileItem listItem;
        int version2;
        Md5Key zipMd5;
        int listCount;
        long startTime;
        long endTime;
        boolean checked;
        int maxPercent;
        int status;
        long bytesDone;
        int retries;
        public String cachedVersion = "0";
        ConcurrentHashMap<String, Cdn> cdnMap = new ConcurrentHashMap<String, Cdn>();
        ConcurrentHashMap<String, FileItem> fileMap = new ConcurrentHashMap<String, FileItem>();
        AtomicBoolean downloadingFlag = new AtomicBoolean();
        int retryMax = 70;
        int retryWait = 30;
        int totalBytes = -1;
        AtomicBoolean busy = new AtomicBoolean();
        ConcurrentHashMap<String, GameConfig> configs = new ConcurrentHashMap<String, GameConfig>();
        File dir;
        String url;


        public Game(File dir, String url) {
            this.dir = dir;
            this.url = url;
            if (this.dir != null && !this.dir.exists()) {
                this.dir.mkdirs();
            }
        }

        /**
         * The config is pointed at this game even when a different config with the same code is
         * already registered; that conflict is only printed.
         */
        private void addConfig(GameConfig gc) {
            gc.game = Game.this;
            GameConfig prev = configs.putIfAbsent(gc.code, gc);
            if (prev != null) {
                if (prev != gc) {
                    try {
                        throw new Exception("two games are not same " + prev.code + ":" + gc.code + " " + prev + ":" + gc);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        /**
         * Sends only values above maxPercent, which is raised before the first listener call, so
         * each higher percent goes out once per game. The check is repeated here because
         * maxPercent can rise between notifyProgressAsync and this task.
         */
        private void notifyProgress(int p) {
            try {
                if (p > maxPercent) {
                    for (Enumeration<GameConfig> gce = configs.elements(); gce.hasMoreElements(); ) {
                        GameConfig gc = gce.nextElement();
                        if (gc.listener != null) {
                            DownloadListener listener = gc.listener;
                            maxPercent = p;
                            listener.onProgress(gc, p);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on an executor thread; tryDownload reports its own failures, and anything that
         * escapes is printed here.
         */
        static private void retryDownload(FileItem item) {
            try {
                item.tryDownload();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private static void startDownload(FileItem item) {
            try {
                item.tryDownload();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * The loop always stops after the first config enumerated, so at most one listener
         * receives the failure, and the exception's config field points at that config.
         */
        private void notifyFailure(DownloadException e) {
            try {
                for (Enumeration<GameConfig> gce = configs.elements(); gce.hasMoreElements(); ) {
                    GameConfig gc = gce.nextElement();
                    if (gc.listener != null) {
                        DownloadListener listener = gc.listener;
                        e.config = gc;
                        try {
                            listener.onFailed(e);
                        } catch (Throwable e1) {
                        }
                    }
                    break;
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }

        /**
         * Writes a line for each registered item this game uses to ListDocuments.txt.2. A
         * non-empty current list is moved to the .bak file, and the new file is then renamed into
         * place. lastSaved is the time this save started. busy stops overlapping saves, and a
         * ConcurrentModificationException during the walk schedules another save.
         */
        private void saveState(Game game) {
            try {
                ensureListItem();
                // Skips the write when a save started after the latest scheduleSave. Example:
                // saves scheduled at 0 s and 2 s run at 10 s and 12 s; the first sets lastSaved to
                // 10 s, so the second sees 10 s > 2 s and returns.
                if (lastSaved > lastSave) {
                    return;
                }
                if (busy.compareAndSet(false, true)) {
                    try {
                        File folder = listItem.localFile.getParentFile();
                        File newList = new File(folder, listItem.localFile.getName() + ".2");
                        FileOutputStream fos = new FileOutputStream(newList);
                        OutputStreamWriter osw = new OutputStreamWriter(fos, "utf8");
                        BufferedWriter bfw = new BufferedWriter(osw);
                        PrintWriter pw = new PrintWriter(bfw);
                        long ts = System.currentTimeMillis();
                        int saved = 0;
                        for (FileItem item : hmItems.values()) {
                            if (item.usedBy(Game.this)) {
                                item.writeLines(pw);
                                saved++;
                            }
                        }

                        Log.i(tag, "# of items saved:" + saved);
                        pw.flush();
                        pw.close();

                        if (listItem.localFile.length() > 0) {
                            File fileBackup = backupPath();
                            listItem.localFile.renameTo(fileBackup);
                        }
                        newList.renameTo(listItem.localFile);
                        lastSaved = ts;
                    } catch (Throwable e) {
                        if (e instanceof ConcurrentModificationException) {
                            game.scheduleSave();
                        }
                        e.printStackTrace();
                    } finally {
                        busy.set(false);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }


        /**
         * The folder name is the URL path without its leading slash, with every slash turned into
         * an underscore: path "/a/hot_2" gives folder "a_hot_2". The folder is created if missing.
         * Returns null for a malformed URL.
         */
        public static Game forUrl(String zipUrl) {
            URL url;
            try {
                url = new URL(zipUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            String folder = url.getPath();
            if (folder.charAt(0) == '/') {
                folder = folder.substring(1);
            }

            folder = folder.replace('/', '_');

            File dir = new File(gameFiles, folder);
            if ( !dir.exists()) {
                dir.mkdirs();
            }

            Game game = byDir.get(dir);
            if (game == null) {
                game = new Game(dir, zipUrl);
                game.id = folder;
                byDir.put(dir, game);
            }

            return game;
        }

        /**
         * Same lookup as forUrl but named directly by id, with no URL attached; download_do2 uses
         * the game code as the id.
         */
        public static Game forId(String id) {
            File dir = new File(gameFiles, id);
            if ( !dir.exists()) {
                dir.mkdirs();
            }

            Game game = byDir.get(dir);
            if (game == null) {
                game = new Game(dir, null);
                game.id = id;
                byDir.put(dir, game);
            }

            return game;
        }

        private FileItem itemByPath(String path) {
            return path2item.get(path);
        }

        /**
         * Each line is "code,url": the game comes from the URL, and the config for the code is
         * bound to it. An exception on any line, such as a line without a comma, ends the load for
         * the remaining lines and is only printed.
         */
        static void loadGameList() {
            try {
                File folder = gameFiles;
                File gameListFile = new File(folder, "dirs_games.txt");
                if (gameListFile.exists()) {
                    FileInputStream fls = new FileInputStream(gameListFile);
                    InputStreamReader isr = new InputStreamReader(fls, "utf8");
                    BufferedReader br = new BufferedReader(isr);
                    int nline = 0;
                    ArrayList<GameConfig> configs = new ArrayList<GameConfig>();
                    while (true) {
                        String line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        nline++;
                        String[] tokens = line.split(",");
                        String code = tokens[0];
                        Game game = forUrl(tokens[1]);
                        GameConfig config = Unzipper.getGameConfigByCode_m(code);
                        game.addConfig(config);
                        configs.add(config);
                    }

                    br.close();
                    Log.i(tag, nline + " games loaded for " + byDir.size());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Progress events stop once checked is set by finishGame. An empty fileMap calls
         * finishGame again each time this runs.
         */
        private void updateProgress() {
            if (!checked) {
                try {
                    notifyProgressAsync(percent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (fileMap.isEmpty()) {
                finishGame();
            }
        }

        /**
         * Example: 3,000,000 of 12,000,000 bytes gives 25, and only a value higher than the last
         * zipPercent is sent. A size of 0 throws ArithmeticException, which is printed.
         */
        private void updateZipProgress() {
            try {
                long percent = mainItem.downloaded * 100 / mainItem.size;
                if (percent > zipPercent) {
                    zipPercent = (int) percent;
                    notifyProgressAsync(zipPercent);
                    Log.i(tag, "game.zip %:" + zipPercent);
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Counts an item as done for this game only when its ItemDownloaded bit is set. Removing
         * the path from fileMap succeeds once per path, and isOwner stops a second count of the
         * same ref. Example: totalBytes 2,000,000 and bytesDone 500,000 give percent 25.
         */
        private void onItemDone(FileItem item, GameFileRef ref) {
            try {
                if ((item.flags & ItemDownloaded) != 0) {
                    if (fileMap.remove(ref.path) != null) {
                        if (fileMap.isEmpty()) {
                            logDone();
                        }
                        if (!ref.isOwner) {
                            ref.isOwner = true;
                            bytesDone += item.size;
                            percent = (int)(bytesDone * 100 / totalBytes);
                            updateProgress();
                        }
                    }
                } else {
                    if (doTest) {
                        debugWriter.println("this should not happen:" + Integer.toHexString(item.flags));
                        debugWriter.flush();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void checkGameNow() {
            checkGame(null);
        }

        /**
         * The backup sits beside the list file as ListDocuments.txt.bak; saveState, backupGameFile
         * and loadLocalConfig all rely on this name.
         */
        File backupPath() {
            ensureListItem();
            return new File(listItem.localFile.getParentFile(), listItem.localFile.getName() + ".bak");
        }

        /**
         * Runs only while the main list file exists, so the backup is kept whenever it is the only
         * copy left.
         */
        private void deleteBackup() {
            try {
                if (listItem.localFile != null) {
                    if (listItem.localFile.exists()) {
                        File backup = backupPath();
                        if (backup.exists()) {
                            backup.delete();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Moves the current list to the backup name, replacing an older backup. finalizeTemp calls
         * this just before moving a newly downloaded list into place.
         */
        void backupGameFile() {
            ensureListItem();
            if (listItem.localFile.exists()) {
                File backup = backupPath();
                if (backup.exists()) {
                    backup.delete();
                }
                listItem.localFile.renameTo(backup);
            }

        }

        private void downloadNextSafely() {
            try {
                Game.this.downloadNext();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends onDone to every config with a listener; a failure in one listener is printed and
         * does not stop the others.
         */
        private void notifyAllConfigs() {
            try {
                for (Enumeration<GameConfig> gce = configs.elements(); gce.hasMoreElements();) {
                    GameConfig gc = gce.nextElement();
                    DownloadListener listener = gc.listener;
                    if (listener != null) {
                        try {
                            listener.onDone(gc);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks first in this game's map, then in the global registry; registerCdn returns the
         * instance already stored if another thread added one first.
         */
        public Cdn cdnFor(String urlBase) {
            if (urlBase == null) {
                throw new NullPointerException("urlBase for game " + id + " is null");
            }
            Cdn cdn = cdnMap.get(urlBase);
            return cdn == null ? registerCdn(whichCDN_g(urlBase)) : cdn;
        }

        /**
         * Reads the list from disk, or from the backup when the list is empty and the backup is
         * not. The first line is the version. The other lines become items through parseLine and
         * addItem. Items whose content already sits in a game folder go to hmEnsureCopy and count
         * as done bytes, and the rest go into fileMap. At the end it computes percent and
         * schedules downloadNext.
         */
        void loadLocalConfig() {
            long startedAt = System.currentTimeMillis();
            try {
                File listFile = ensureListItem().localFile;
                Log.i(tag, "game " + id + " cfg filelength:" + listFile.length());
                File file;
                boolean fromBackup;
                if (listFile.length() == 0) {
                    file = backupPath();
                    Log.i(tag, "game " + id + " cfg bak filelength:" + file.length());
                    if (file.length() != 0) {
                        fromBackup = true;
                    } else {
                        file = listFile;
                        fromBackup = false;
                    }
                } else {
                    file = listFile;
                    fromBackup = false;
                }

                if (!file.exists()) {
                    return;
                }

                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis, "utf8");
                BufferedReader br = new BufferedReader(isr);
                String firstLine = br.readLine();
                // A version different from the wanted one means the list on disk is stale. After
                // more than two checks a code 2 failure is sent with both versions; before that,
                // another list download is scheduled.
                if (version != null && !firstLine.equals(version)) {
                    if (retries > 2) {
                        String s2 = "{\"build\": \"" + buildId + "\",\"versionidLocal\": \"" + cachedVersion
                                + "\",\"versionidWanted\": \"" + version + "\",\"versionidNetwork\": \"" + firstLine
                                + "\",\"code\": \"" + id + "\"}";
                        notifyFailureAsync(new DownloadException(2, s2));
                    } else {
                        scheduleCheck();
                    }
                    br.close();
                    return;
                }

                // Counters and fileMap are rebuilt from scratch on every load, so a reload never
                // counts an item twice.
                listCount = 0;
                totalBytes = 0;
                bytesDone = 0;
                fileMap.clear();
                dirty = true;
                percent = 0;
                cachedVersion = firstLine;
                FileItem item = new FileItem();
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }

                    listCount++;
                    String path;
                    String pathInGame;
                    boolean isZip;
                    try {
                        path = item.parseLine(line);
                        // "/index.html" is stored under an MD5-named path and remembered in ipUrl,
                        // so findItem can map requests for "/index.html" to the current content.
                        if (line.indexOf("/index.html") == -1) {
                            // Archives under "/game" whose names end in .zip become the main item
                            // and are not counted in totalBytes, since their progress goes through
                            // zipPercent.
                            if (path.startsWith("/game") && path.endsWith(".zip")) {
                                isZip = true;
                                pathInGame = path;
                            } else {
                                // These bookkeeping files are not downloaded, registered or
                                // counted.
                                if (path.equals("/files.txt") || path.equals("/sameFiles.txt")
                                        || path.startsWith("/ListDocuments.")) {
                                    continue;
                                }
                                int slashAt = path.lastIndexOf('/');
                                if (slashAt != -1) {
                                    slashAt++;
                                    String[] parts = path.substring(slashAt).split("\\.");
                                    // Example: "/img/a.png" with digest M becomes "/img/a.M.png",
                                    // and "/LICENSE" becomes "/LICENSE.M.LICENSE", because its
                                    // only part serves both as name and extension. Names with
                                    // three or more parts keep their path.
                                    if (parts.length < 3) {
                                        // insert the md5 before the extension
                                        sb.delete(0, sb.length()).append(path.substring(0, slashAt))
                                                .append(parts[0]);
                                        for (int i = 1; i < parts.length - 1; i++) {
                                            sb.append('.');
                                            sb.append(parts[i]);
                                        }
                                        sb.append('.');
                                        sb.append(toHex(item.md5Key.bytes));
                                        sb.append('.');
                                        sb.append(parts[parts.length - 1]);
                                        pathInGame = sb.toString();
                                    } else {
                                        pathInGame = path;
                                    }
                                    isZip = false;
                                } else {
                                    isZip = false;
                                    pathInGame = path;
                                }
                            }
                        } else {
                            pathInGame = ipUrl = "/index." + toHex(item.md5Key.bytes) + ".html";
                            isZip = false;
                        }
                    } catch (Throwable e) {
                        // A line that fails to parse makes the whole list untrusted: the file is
                        // deleted, the cached version drops to "0" so the next check downloads it
                        // again, and the loop stops with the items parsed so far kept.
                        System.out.println("parse exception line:" + line);
                        e.printStackTrace();
                        file.delete();
                        cachedVersion = "0";
                        scheduleCheck();
                        break;
                    }

                    GameFileRef ref = new GameFileRef(path, pathInGame, this);
                    ref.header = line;
                    // The same digest may already be registered by another game or an earlier
                    // line; the shared item takes this ref, and its tryCount is reset so earlier
                    // failures do not count against this load.
                    FileItem prev = addItem(item);
                    if (prev != null) {
                        prev.tryCount = 0;
                        item = prev;
                    }
                    item.addRef(ref);
                    if (isZip) {
                        item.verified = true;
                        mainItem = item;
                    } else {
                        totalBytes += item.size;
                        // checkLocalCopy is true when any ref's file already exists; such items
                        // only need linking or copying, which ensureCopy does, so they count as
                        // downloaded bytes.
                        if (item.md5Key == null ? true : !item.checkLocalCopy()) {
                            fileMap.put(path, item);
                        } else {
                            hmEnsureCopy.put(item.md5Key, item);
                            bytesDone += item.size;
                        }
                    }
                    item = new FileItem();
                }

                br.close();
                try {
                    fis.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // A list read from its main file makes the backup unnecessary; a list read from
                // the backup keeps it until a later load succeeds.
                if (!fromBackup) {
                    scheduleDeleteBackup();
                }
                // Example: totalBytes 4,000,000 with 1,000,000 found locally gives percent 25;
                // with no counted bytes the division is skipped.
                if (totalBytes > 0) {
                    percent = (int) (bytesDone * 100 / totalBytes);
                    updateProgress();
                }
                scheduleDownloadNext();
                // Only a game marked as wanted is queued; loading lists at start-up therefore does
                // not start downloads for games nobody asked for.
                if (!fileMap.isEmpty() && wantDownload) {
                    onGameToBeDownloaded(this);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
            long finishedAt = System.currentTimeMillis();
            Log.i(tag, "time consumed:" + (finishedAt - startedAt) + " filesCopied:" + nFileCopied);
        }

        /**
         * Switches the game to archive mode. downloadNext calls this just before testing status,
         * so that test takes the getVersionId2 branch.
         */
        void markUrgent() {
            status = DownloadGameZip;
        }

        /**
         * ConcurrentHashMap rejects a null key, so a Cdn without baseUrl fails at putIfAbsent.
         * When the base is already registered, the stored instance is returned.
         */
        public Cdn registerCdn(Cdn cdn) {
            if (!cdn.isForGame(this) && cdn.baseUrl == null) {
                throw new NullPointerException();
            }

            Cdn prev = cdnMap.putIfAbsent(cdn.baseUrl, cdn);
            return prev != null ? prev : cdn;
        }

        /**
         * Downloads the main archive and verifies it against its MD5. match ends as the last ref
         * that belongs to this game. refCount rises on each call and falls only on the early
         * return below, so from the third call on this leaves at once and drops the game from the
         * queue. Requires a main item and at least one Cdn, otherwise it throws "no CDN".
         */
        public void getVersionId2() {
            if (!cdnMap.isEmpty()){
                GameFileRef match = null;
                for (GameFileRef ref: mainItem.refs) {
                    if (ref.game == this) {
                        match = ref;
                    }
                }

                if (mainItem.refCount.incrementAndGet() > 2) {
                    gamesToDownload.remove(this);
                    mainItem.refCount.decrementAndGet();
                    return;
                }

                Cdn cdn = pickCdn();
                while (true) {
                    try {
                        // downloadFrom gets a ref and a Cdn here, so it takes no global slot; when
                        // another thread is already downloading the same item, it waits on the
                        // item's monitor instead.
                        mainItem.downloadFrom(match, cdn);
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                        Throwable inner = e1;
                        Throwable last = e1;
                        // DownloadException is itself an IllegalStateException, so this loop walks
                        // past it; when the chain ends in null, last holds the deepest one, which
                        // recovers a DownloadException thrown without a cause.
                        while (inner instanceof IllegalStateException) {
                            last = inner;
                            inner = inner.getCause();
                        }

                        if (inner == null) {
                            inner = last;
                        }

                        // A DownloadException flagged removeItem, such as an HTTP error status,
                        // ends the attempt for this game; any other one retries at once, without a
                        // delay.
                        if (inner instanceof DownloadException) {
                            if (((DownloadException) inner).removeItem) {
                                gamesToDownload.remove(Game.this);
                                return;
                            }
                            continue;
                        }
                        if (inner instanceof SocketTimeoutException) {
                            DownloadException de = new DownloadException(3, inner.getMessage());
                            notifyFailureAsync(de);
                            continue;
                        }
                        // Socket timeouts (code 3) are retried, any other non-protocol error is
                        // reported as code -1 and ends the attempt, and protocol errors are
                        // reported as code 4.
                        if (!(inner instanceof ProtocolException)) {
                            DownloadException de = new DownloadException(-1, Unzipper.getUnknownReasonMSG(inner));
                            notifyFailureAsync(de);
                            return;
                        }
                        DownloadException de = new DownloadException(4, inner.getMessage());
                        notifyFailureAsync(de);
                        // After a protocol error the loop retries unless the temporary file
                        // already holds exactly the expected size, in which case it goes on to
                        // verification.
                        if (mainItem.size <= 0 || mainItem.tempFile.length() != mainItem.size) {
                            continue;
                        }
                    }

                    // With a known MD5 the temporary archive is checked: a match marks it
                    // downloaded and verified and switches the game to individual files. A
                    // mismatch sends code 7 and deletes the partial file. When no temporary file
                    // exists, the list is reloaded and local content is copied instead.
                    if (mainItem.md5Key != null) {
                        if (mainItem.tempFile.exists()) {
                            try {
                                FileInputStream fis = new FileInputStream(mainItem.tempFile);
                                byte[] md5MightBe = calculateMD5_g(new BufferedInputStream(fis));
                                if (compareMD5(mainItem.md5Key.bytes, md5MightBe) == 0) {
                                    mainItem.flags |= ItemDownloaded | ItemVerified;
                                    status = DownloadIndividualFiles;
                                    clearStateUsed();
                                } else {
                                    String s = "{\"build\": \"" + buildId + "\"," +
                                            "\"md5Expecting\":\"" + toHex(mainItem.md5Key.bytes) + "\"," +
                                            "\"md5Calculated\":\"" + toHex(md5MightBe) + "\"," +
                                            "\"size\":" + mainItem.size + "," +
                                            "\"fileLength\":" + mainItem.tempFile.length() + "," +
                                            "\"code\":\"" + id + "\"}";

                                    DownloadException de = new DownloadException(7, s);
                                    notifyFailureAsync(de);
                                    mainItem.resetPartial();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                String sr = "{\"build\": \"" + buildId + "\",\"sreason\": \"onVerify:" + "game.zip" + "\",\"extra\": \"" + Unzipper.getUnknownReasonMSG(e) + "\",\"code\": \"" + id + "\"}";
                                DownloadException de = new DownloadException(-1, sr);
                                notifyFailureAsync(de);
                            }
                        } else {
                            loadLocalConfig();
                            ensureCopy();
                            return;
                        }
                    }

                    // Only a verified archive ends the game: notifyAllDone calls finishGame for
                    // every game that references it.
                    if ((mainItem.flags & ItemVerified) != 0) {
                        mainItem.notifyAllDone();
                    }
                    return;
                }

            } else {
                throw new IllegalStateException("no CDN");
            }
        }

        /**
         * A cached version other than "0" marks the game dirty; a missing one becomes "0".
         */
        public String versionOrZero() {
            if (cachedVersion == null) {
                cachedVersion = "0";
            } else {
                if (!"0".equals(cachedVersion)) {
                    dirty = true;
                }
            }

            return cachedVersion;
        }

        /**
         * Resets the check state, then tries the local list first: when its version matches the
         * wanted one, it finishes the game if nothing is missing and percent is 100, or queues the
         * remaining items. Otherwise the game is queued, maxPercent is capped at 99 so a later 100
         * is sent again, and the list is downloaded unless a list download started within
         * saveInterval.
         */
        public void checkVersion(Cdn cdn) {
            dirty = true;
            checked = false;
            retries = 0;
            Log.i(tag, "local: " + cachedVersion + " " + zipPercent + ":" + percent + "% wanted: " + version);

            if (cachedVersion.equals("0")) {
                loadLocalConfig();
            }
            if (cachedVersion.equals(version)) {
                loadLocalConfig();
                ensureCopy();
                if (fileMap.isEmpty()) {
                    if (percent == 100) {
                        finishGame();
                        return;
                    }
                } else {
                    wantDownload = true;
                    onGameToBeDownloaded(this);
                    scheduleDownloadNext();
                    return;
                }
            }

            wantDownload = true;
            if (maxPercent >= 100) {
                maxPercent = 99;
            }
            onGameToBeDownloaded(Game.this);

            long now = System.currentTimeMillis();
            if (listItem != null) {
                if (now - listItem.startedAt < saveInterval ) {
                    return;
                }
            }

            checkGame(cdn);
        }

        /**
         * checked stops further progress events from updateProgress; onDone for the configs runs
         * on the executor rather than on the caller's thread.
         */
        void finishGame() {
            checked = true;
            executor.submit(
                    () -> {
                        notifyAllConfigs();
                    }
            );
        }

        public File getDir() {
            return dir;
        }

        /**
         * A path already registered for an item with the same digest is left as is. A different
         * digest logs the conflict with the refs of the previous item, and the new item then
         * replaces it in path2item.
         */
        void registerPath(String path, FileItem fi) {
            FileItem prev = path2item.get(path);
            if (prev != null) {
                if (fi.md5Key.compareKey(prev.md5Key) == 0) {
                    return;
                }

                StringBuilder sb = new StringBuilder();
                sb.append(id);
                sb.append(':');
                sb.append(path);
                sb.append(':');
                sb.append(toHex(fi.md5Key.bytes));
                sb.append(" conflicts with\r\n");
                for (GameFileRef ref: prev.refs) {
                    sb.append(ref.game.id);
                    sb.append(':');
                    sb.append(ref.pathInGame);
                    sb.append(':');
                    sb.append(toHex(prev.md5Key.bytes));
                    sb.append("\r\n");
                }
                Log.i(tag, sb.toString());
            }

            path2item.put(path, fi);
        }

        /**
         * Only enabled games save; the save runs 10 seconds later, and lastSave lets a save that
         * already ran skip the write (see saveState).
         */
        void scheduleSave() {
            if (!enabled) {
                return;
            }

            lastSave = System.currentTimeMillis();
            executor.schedule(() -> saveState(Game.this), 10000, TimeUnit.MILLISECONDS);
        }

        /**
         * Scripts see the larger of archive progress and per-file progress, so either mode can
         * report completion.
         */
        public int getPercent() {
            return zipPercent > percent ? zipPercent : percent;
        }

        /**
         * These helpers run the work on the executor, so callers on download threads return at
         * once; downloadNextSafely and the others print their own exceptions.
         */
        void scheduleCheck() {
            executor.submit(() -> checkGameNow());
        }

        void scheduleDownloadNext() {
            executor.submit(() -> downloadNextSafely());
        }

        void scheduleDeleteBackup() {
            executor.submit(() -> deleteBackup());
        }

        /**
         * Returns whichever Cdn the map enumerates first; an empty map throws
         * NoSuchElementException, which getVersionId2 avoids by checking cdnMap first.
         */
        Cdn pickCdn() {
            return cdnMap.elements().nextElement();
        }

        /**
         * Creates the list item on first use. downloading true makes addRef skip path registration
         * and saving, and makes linkOrCopyFiles return early. Size -1 marks the unknown length
         * that downloadFrom completes through finalizeTemp. The request path "/ListDocuments.txt"
         * gets a ?t= timestamp through needAppending.
         */
        FileItem ensureListItem() {
            if (listItem == null) {
                listItem = new FileItem();
                listItem.game = this;
                listItem.downloading = true;
                listItem.addRef(new GameFileRef("/ListDocuments.txt", "/ListDocuments.x.txt", this));
                listItem.size = -1;
                listItem.localFile = new File(dir, "ListDocuments.txt");
            }
            return listItem;
        }

        /**
         * Downloads the list from the given Cdn, or from one chosen by acquireSlotFor when cdn is
         * null, then parses it and copies content already present. A failed download sends code 1
         * with the message and list URL, and removes the game from the queue. A null message makes
         * the replace call throw, and the outer catch then reports code -1 instead.
         */
        void checkGame(Cdn cdn) {
            try {
                startTime = System.currentTimeMillis();
                try {
                    if ((listItem != null) && ((listItem.localFile != null) && (listItem.localFile.exists()))) {
                        long ts = System.currentTimeMillis();
                        if (ts - listItem.startedAt < saveInterval) {
                            return;
                        }
                    }
                    boolean cont = false;

                    try {
                        cont = startNextFile(cdn);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        String sr = e.getMessage().replace('"', '\'');
                        String s = "{\"msg\":\"" + sr + "\",\"url\":\"" + listItem.url + "\"}";

                        DownloadException de = new DownloadException(1, s);
                        notifyFailureAsync(de);
                        gamesToDownload.remove(this);
                        cont = false;
                    }

                    if (cont) {
                        loadLocalConfig();
                        ensureCopy();
                        clearStateUsed();
                    }
                } catch (Throwable e) {
                    // Unwraps IllegalStateException causes to report the underlying error; when
                    // the chain ends in null the original exception is used.
                    Throwable inner = e;
                    while (inner instanceof IllegalStateException) {
                        inner = inner.getCause();
                    }
                    if (inner == null) {
                        inner = e;
                    }
                    DownloadException de = new DownloadException(-1, Unzipper.getUnknownReasonMSG(inner));
                    notifyFailureAsync(de);
                    inner.printStackTrace();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Filters on maxPercent before queuing so most repeated values never reach the executor;
         * notifyProgress checks again because maxPercent may have risen meanwhile.
         */
        void notifyProgressAsync(int percent) {
            if (percent > maxPercent) {
                executor.submit(() -> notifyProgress(percent));
            }
        }

        void notifyFailureAsync(DownloadException e) {
            executor.submit(() -> notifyFailure(e));
        }


        /**
         * Runs only for a wanted game, after the cached lists are loaded. downloadingFlag lets a
         * single thread per game run the body at a time; a concurrent call only logs. The flag is
         * cleared in finally, so an exception does not leave it set.
         */
        void downloadNext() {
            if (!wantDownload) {
                Log.i(tag, id + " shouldDownload:false");
                return;
            }

            if (!allItemsLoaded_init) {
                Log.i(tag, id + " inited:false");
                return;
            }

            if (downloadingFlag.compareAndSet(false, true)) {
                try {
                    if (fileMap.isEmpty()) {
                        Log.i(tag, id + " no more item to download");
                        return;
                    }

                    // markUrgent sets status to DownloadGameZip immediately before this test, so
                    // the archive branch is taken here.
                    markUrgent();
                    if (status != 0) {
                        if (status == DownloadGameZip) {
                            this.getVersionId2();
                        } else {
                            downloadItems();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    downloadingFlag.set(false);
                }
            } else {
                Log.i(tag, "is downloading");
            }
        }

        /**
         * Looks up pathInGame in path2item, with "/index.html" mapped to the MD5-named path kept
         * in ipUrl. A hit counts only when one of the item's refs has this path and game.
         * Otherwise keys sharing the prefix up to the last dot are searched: "/img/a.png" matches
         * "/img/a.M.png". If that finds nothing, every item in hmItems is scanned. Returns the
         * first match, or null.
         */
        FileItem findItem(String pathInGame) {
            FileItem item = itemByPath(pathInGame.equals("/index.html") ? ipUrl : pathInGame);
            if (item == null) {
                Log.i(tag, "special search 4:" + pathInGame);
                int dotAt = pathInGame.lastIndexOf('.');
                if (dotAt != -1) {
                    String home = pathInGame.substring(0, dotAt + 1);
                    LinkedList<FileItem> special = new LinkedList<FileItem>();
                    for (Map.Entry<String, FileItem> entry: path2item.entrySet()){
                        String path = entry.getKey();
                        FileItem item2 = entry.getValue();

                        if (path.startsWith(home)) {
                            for (GameFileRef ref: item2.refs) {
                                if (ref.path.equals(pathInGame)) {
                                    if (ref.game == Game.this) {
                                        special.add(item2);
                                    }
                                }
                            }
                        }
                    }

                    int size = special.size();
                    if (size == 0) {
                        Log.i(home, pathInGame + " for " + id + " found " + size);

                    } else {
                        item = special.getFirst();
                        if (size != 1) {
                            Log.i(home, pathInGame + " for " + id + " found " + size);
                        }
                        return item;
                    }
                }
            } else {
                for (GameFileRef ref : item.refs) {
                    if (ref.path.equals(pathInGame)) {
                        if (ref.game == this) {
                            return item;
                        }
                    }
                }
            }

            LinkedList<FileItem> special = new LinkedList<FileItem>();
            for (Enumeration<FileItem> ie = Unzipper.hmItems.elements(); ie.hasMoreElements();) {
                FileItem item2 = ie.nextElement();
                for (GameFileRef ref: item2.refs) {
                    if (ref.path.equals(pathInGame)) {
                        if (ref.game == Game.this) {
                            special.add(item2);
                            break;
                        }
                    }
                }
            }

            int size = special.size();
            if (size == 0) {
                Log.i(tag, pathInGame + " for " + id + " found " + size);
                return null;
            }

            item = special.getFirst();
            if (size != 1) {
                Log.i(tag, pathInGame + " for " + id + " found " + size);
            }
            return item;
        }

        /**
         * Elapsed time is in milliseconds, raised to 1 when zero so the division cannot fail.
         * Example: 5,000,000 bytes in 2,500 ms logs time 2.500 and speed 2000 bytes per
         * millisecond.
         */
        void logDone() {
            try {
                endTime = System.currentTimeMillis();
                long time = endTime - startTime;
                if (time == 0) {
                    time++;
                }
                long seconds = time / 1000;
                long speed = totalBytes / time;
                Log.i(Unzipper.tag, id + " downloaded successfully. time:" + seconds + "." + (time%1000) + " speed:" + speed);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * When nothing is left, the game leaves the queue once no slot is working for it and its
         * version is current. Otherwise the first pass starts tasks for items with no state bits,
         * up to the number of idle slots. Tasks that find no free slot in acquireSlotFor return
         * without effect and are tried on a later check.
         */
        void downloadItems() {
            if (fileMap.isEmpty()) {
                logDone();
                if (!isDownloadingFor(Game.this)) {
                    if (version == null || version.equals(cachedVersion)) {
                        gamesToDownload.remove(this);
                        globalCheckDownTasks();
                    }
                }
                return;
            }

            int nw = 0;
            int nidle = nIdleSlots();
            for (Enumeration<String> ie = fileMap.keys(); ie.hasMoreElements();) {
                String path = ie.nextElement();
                FileItem item = fileMap.get(path);
                if (item == null) {
                    continue;
                }

                // A verified item, such as the main archive, is taken out of fileMap, since its
                // completion is tracked through zipPercent.
                if (item.verified) {
                    fileMap.remove(path);
                }

                if ((item.flags & ItemVerified) != 0) {
                    item.copyToGameDir();
                    continue;
                }

                // Any state bit means the item is running, finished or waiting for the retry pass,
                // so the first pass leaves it alone.
                if ((item.flags & (ItemDownloading | ItemDownloaded | ItemVerified | ItemFailedToDownload)) != 0) {
                    continue;
                }

                // Refreshes downloaded from the saved file for the log line only; downloadFrom
                // recomputes it from the temporary file before requesting.
                if (item.localFile != null) {
                    if (item.localFile.exists()) {
                        item.downloaded = item.localFile.length();
                        if (item.downloaded >= item.size) {
                            System.out.println("file length is not shorter than its size, download again?" + item.downloaded + " >= " + item.size);
                        }
                    }
                }
                executor.submit(() -> {
                    startDownload(item);
                });
                nw++;
                if (nw >= nidle) {
                    break;
                }
            }

            // The retry pass runs only while slots remain. It walks fileMap in order and stops at
            // the first item that is neither verified nor failed, so failed items behind a pending
            // one wait for a later check.
            if (nw < nidle) {
                if (!this.fileMap.isEmpty()) {
                    for (Enumeration<String> ie = fileMap.keys(); ie.hasMoreElements();) {
                        String path = ie.nextElement();
                        FileItem item = fileMap.get(path);
                        if (item == null) {
                            continue;
                        }
                        if (item.verified) {
                            continue;
                        }

                        if ((item.flags & ItemFailedToDownload) != 0) {
                            // After more than tryMax attempts the item is dropped from this game's
                            // fileMap and a code 9 failure is sent, naming the attempts, digest,
                            // path and last URL.
                            if (item.tryCount > tryMax) {
                                String pathInGame = "";
                                Iterator<GameFileRef> ie2 = item.refs.iterator();
                                while (ie2.hasNext()) {
                                    GameFileRef ref2 = ie2.next();
                                    if (ref2.game == this) {
                                        pathInGame = ref2.pathInGame;
                                        break;
                                    }
                                }
                                String s = "{\"tried\":" + item.tryCount + "," +
                                        "\"md5\":\"" + toHex(item.md5Key.bytes) + "\"," +
                                        "\"code\":\"" + id + "\",\"path\":\"" + pathInGame + "\",\"url\":\"" + item.url + "\"}";
                                DownloadException de = new DownloadException(9, s);
                                notifyFailureAsync(de);
                                fileMap.remove(path);
                                continue;
                            }

                            if (item.localFile != null) {
                                if (item.localFile.exists()) {
                                    item.downloaded = item.localFile.length();
                                    if (item.downloaded >= item.size) {
                                        System.out.println("file length is not shorter than its size, download again?" + item.downloaded + " >= " + item.size);
                                    }
                                }
                            }
                            executor.submit(() -> retryDownload(item));
                            nw++;
                            if (nw >= nidle) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            Log.i(tag, "for " + id + " download: " + nw + "/" + fileMap.size() + " idle:-1");
        }

        /**
         * Any partial list download is discarded first, so the list is always fetched from the
         * start from its first ref. Returns true when downloadFrom returns; failures reach the
         * caller as exceptions.
         */
        public boolean startNextFile(Cdn specifiedCdn) {
            ensureListItem();
            listItem.resetPartial();
            GameFileRef ref = listItem.refs.peek();
            listItem.downloadFrom(ref, specifiedCdn);
            retries++;
            return true;
        }
    }

    /**
     * Scans the four global slots; an item counts for the game when any of its refs belongs to it,
     * by identity or by id.
     */
    static boolean isDownloadingFor(Game game) {
        for (FileItem fi: loading) {
            if (fi != null) {
                if (fi.usedBy(game)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Symbolic links are tried until the first attempt is recorded; after that only while at least
     * one link has been created.
     */
    static boolean shouldTrySymbolicLink_g() {
        return !symboliclink_tested || symboliclink > 0;
    }

    static int hardlink26;
    static int hardlink21;
    static int symboliclink;
    static boolean hardlink21_tested;
    static boolean hardlink26_tested;
    static boolean symboliclink_tested;

    /**
     * Same rule for hard links made through java.nio on API 26 and above: try until tested, then
     * only after a success.
     */
    static boolean shouldTryHardLink26() {
        return !hardlink26_tested || hardlink26 > 0;
    }

    /**
     * Handle for one game code used by the script side. game is set by Game.addConfig, listener
     * receives the download events, and originalCode keeps the code given at creation.
     */
    public static class GameConfig {
        public  Game game;
        public String name;
        public String code;
        public String originalCode;
        DownloadListener listener;

        public void setListener(DownloadListener listener) {
            this.listener = listener;
        }

        GameConfig(String name, String code) {
            this.name = name;
            this.code = code;
            originalCode = code;
        }

        /**
         * Moves files saved under the code's folder into the game's folder, resolves the Cdn,
         * records the wanted version and runs the version check; any exception is only printed.
         */
        private void applyUpdate(String urlBase, String version) {
            try {
                migrateToGame();
                Cdn cdn = game.cdnFor(urlBase);
                game.version = version;
                game.checkVersion(cdn);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * The work runs on the shared executor, so initCache must have set it before this is
         * called.
         */
        public void downloadAsync(String version, String urlBase) {
            executor.submit(() -> applyUpdate(urlBase, version));
        }

        /**
         * When gameFiles/<code> exists, its files are moved into gameFiles/<game id> and the
         * folder is then deleted; File.delete removes a folder only when it is empty.
         */
        void migrateToGame() {
            File gameDirTmp = new File(gameFiles, code);
            if (gameDirTmp.exists()) {
                File newLocation = new File(gameFiles, game.id);
                try {
                    moveFiles(gameDirTmp, gameDirTmp.getAbsolutePath(), newLocation);
                    gameDirTmp.delete();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Paths are taken relative to the top prefix so nesting is kept: prefix /g/C and file
         * /g/C/img/a.png give target <new>/img/a.png. Every file that is not renamed is deleted,
         * including symbolic links, files whose target exists and failed renames. On API 26 and
         * above an unreadable attribute counts as a link.
         */
        void moveFiles(File folder, String prefix, File correspondingFolderInTarget) {
            File[] files = folder.listFiles();
            int trimAt = prefix.length();
            for (File file: files) {
                boolean moved = false;
                if (file.isDirectory()) {
                    moveFiles(file, prefix, correspondingFolderInTarget);
                } else {
                    String relPath = file.getAbsolutePath().substring(trimAt);
                    File target = new File(correspondingFolderInTarget, relPath);
                    if (!target.exists()) {
                        File targetParent = target.getParentFile();
                        if (!targetParent.exists()) {
                            targetParent.mkdirs();
                        }
                        boolean notSymLink = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notSymLink = false;
                            try {
                                Path path = file.toPath();
                                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                                notSymLink = !attributes.isSymbolicLink();
                            } catch (IOException e) {
                            }
                        }

                        if (notSymLink) {
                            moved = file.renameTo(target);
                        }
                    }
                }

                // Also reached for subfolders after their recursion, which deletes them once they
                // are empty.
                if (!moved) {
                    file.delete();
                }
            }
        }

    }

    /**
     * Returns the first Cdn of the game whose base URL prefixes url, in map order; a null game or
     * no match gives null.
     */
    private static Cdn fromURL2CDN(Game game, String url) {
        if (game != null) {
            for (Enumeration<Cdn> cdnee = game.cdnMap.elements(); cdnee.hasMoreElements(); ) {
                Cdn cdn = cdnee.nextElement();
                if (url.startsWith(cdn.baseUrl)) {
                    return cdn;
                }
            }
        }
        return null;
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it, ignoring close failures; the
     * result is the 16-byte MD5 digest.
     */
    static byte[] calculateMD5_g(InputStream is) throws IOException, NoSuchAlgorithmException {
        byte[] buf = new byte[4096];
        MessageDigest digest = MessageDigest.getInstance("MD5");
        int nRead;
        while ((nRead = is.read(buf)) != -1) {
            digest.update(buf, 0, nRead);
        }
        try {
            is.close();
        } catch (Throwable e) {
        }
        return digest.digest();
    }

    /**
     * Each line is "<digest hex>,<flags>,<usedState>", and the content lives at gameFiles/<digest
     * hex>. A verified entry takes its size from the file length, and any other entry takes it as
     * bytes downloaded. addItem merges a digest already registered from a list, and then this
     * entry's flags are not copied. Any failure is wrapped in IllegalStateException, so initCache
     * records it in initError.
     */
    public static void loadState() {
        try {
            File state = new File(gameFiles, "state");
            // Falls back to state.bak only when the main file is missing or empty and the backup
            // has content.
            if (!state.exists() || state.length() == 0) {
                File backup = new File(gameFiles, "state.bak");
                if (backup.length() != 0) {
                    state = backup;
                }
            }

            if (state.exists() && state.length() != 0) {
                if (doTest) {
                    debugWriter.println("state file " + state.getAbsolutePath() + " length:" + state.length());
                } else {
                    Log.i(tag, "state file " + state.getAbsolutePath() + " length:" + state.length());
                }
                FileInputStream is = new FileInputStream(state);
                InputStreamReader isr = new InputStreamReader(is, "utf8");
                BufferedReader br = new BufferedReader(isr);

                int nr = 0;
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        br.close();
                        is.close();
                        if (doTest) {
                            debugWriter.println("state lines:" + nr);
                            debugWriter.flush();
                        } else {
                            Log.i(tag, "state lines:" + nr);
                        }
                        return;
                    }

                    if (doTest) {
                        debugWriter.println("load state  #" + nr + ": " + line);
                        debugWriter.flush();
                    } else {
                        Log.i(tag, "load state #" + nr + ": " + line);
                    }
                    String[] tokens = line.split(",");
                    String fn = tokens[0];
                    File file = new File(gameFiles, fn);
                    FileItem item = new FileItem(file);
                    byte[] digest = fromHex(fn);
                    item.md5Key = new Md5Key(digest);
                    item.flags = Integer.parseInt(tokens[1]);
                    item.usedState = Integer.parseInt(tokens[2]);
                    if ((item.flags & ItemVerified) != 0) {
                        item.size = (int) file.length();
                    } else {
                        item.downloaded = file.length();
                    }
                    addItem(item);
                    nr++;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares byte by byte as signed values and returns the first nonzero Byte.compare result:
     * 0x10 against 0xF0 compares 16 with -16 and gives a positive value. The loop runs over a1's
     * length, so a2 must be at least as long.
     */
    static int compareMD5(byte[] a1, byte[] a2) {
        for (int i = 0; i < a1.length; i++) {
            int k = Byte.compare(a1[i], a2[i]);
            if (k != 0) {
                return k;
            }
        }

        return 0;
    }

    /**
     * Throws with both digests and the file path when the content does not match target; the
     * stream is closed by calculateMD5_g.
     */
    private static void verifyMD5(byte[] target, File file) throws Exception {
        FileInputStream fls = new FileInputStream(file);
        BufferedInputStream bfs = new BufferedInputStream(fls);
        byte[] md5Local = calculateMD5_g(bfs);
        int ret = compareMD5(target, md5Local);
        if (ret != 0) {
            throw new Exception("md5 failed:" + toHex(target) + ":" + toHex(md5Local) + " " + file.getAbsolutePath());
        }
    }

    /**
     * Error event sent to scripts with errorCode: 1 list download, 2 version mismatch, 3 timeout,
     * 4 protocol error, 6 more bytes than expected, 7 MD5 mismatch or refused connection, 8 HTTP
     * status, 9 retries used up, -1 other. removeItem tells getVersionId2 and tryDownload to stop.
     * Being an IllegalStateException, it is passed by their unwrapping loops.
     */
    public static class DownloadException extends IllegalStateException {
        public GameConfig config;
        boolean removeItem;
        public int errorCode;
        DownloadException(int errorcode, String msg) {
            super(msg);
            errorCode = errorcode;
        }
    }

    /**
     * One piece of content identified by its digest and shared by every ref that lists it. flags
     * holds the state bits, tempFile is the download target and localFile the saved copy. slot,
     * cdnIndex, cdn and ref are set by acquireSlotFor while it downloads. busy allows one
     * downloadFrom at a time, and saving allows one copyOrLink.
     */
    static class FileItem implements Comparable {
        boolean verified;
        boolean downloading;
        AtomicInteger refCount = new AtomicInteger();
        int usedState;
        int flags;
        int size;
        Game game;
        long startedAt;
        AtomicBoolean busy = new AtomicBoolean();
        Md5Key md5Key;
        ConcurrentLinkedQueue<GameFileRef> refs = new ConcurrentLinkedQueue<GameFileRef>();
        String contentType;
        String contentEncoding;
        File localFile;
        File tempFile;
        public int slot;
        public int cdnIndex;
        public int responseCode;
        long downloaded;
        Cdn cdn;
        GameFileRef ref;
        String url;
        HashMap<String, String> headers = new HashMap<String, String>();
        Throwable lastError;
        int tryCount;
        AtomicBoolean pending = new AtomicBoolean();
        private AtomicBoolean saving = new AtomicBoolean();

        FileItem() {
        }

        FileItem(File localFile) {
            this.localFile = localFile;
        }

        /**
         * Closes both streams after hashing; calculateMD5_g has already closed the buffered one,
         * and the failures of these closes are ignored.
         */
        static byte[] md5Of(File file) throws IOException, NoSuchAlgorithmException {
            FileInputStream fin = new FileInputStream(file);
            BufferedInputStream fis = new BufferedInputStream(fin);
            byte[] digest = calculateMD5_g(fis);

            try {
                fis.close();
            } catch (Throwable e) {
            }

            try {
                fin.close();
            } catch (Throwable e) {
            }

            return digest;
        }

        /**
         * .mp3 files are never symbolically linked; if both hard-link attempts fail they are
         * copied.
         */
        private boolean shouldUseSymlink(String p) {
            if (p.endsWith(".mp3")) {
                return false;
            } else {
                return shouldTrySymbolicLink_g();
            }
        }

        /**
         * Downloads without a given ref or Cdn, so downloadFrom takes a slot and uses the ref
         * acquireSlotFor picked. A DownloadException has already been reported, and with
         * removeItem its path leaves the game's fileMap. Any other failure marks the item failed
         * for the retry pass in downloadItems and is reported as code -1.
         */
        private void tryDownload() {
            try {
                downloadFrom(null, null);
            } catch (Throwable e0) {
                Throwable e = e0;
                try {
                    while (e instanceof IllegalStateException) {
                        e = e.getCause();
                        if (e == null) {
                            e = e0;
                            break;
                        }
                    }
                    if (e instanceof DownloadException) {
                        if (((DownloadException) e).removeItem) {
                            ref.game.fileMap.remove(ref.path);
                        }
                        return;
                    }

                    e.printStackTrace();
                    lastError = e;
                    flags |= ItemFailedToDownload;

                    if (doTest) {
                        e.printStackTrace(debugWriter);
                        debugWriter.flush();
                        debugWriter.println("failed to download:" + url);
                    }
                    DownloadException de = new DownloadException(-1, getUnknownReasonMSG(e));
                    ref.game.notifyFailureAsync(de);
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
            }
        }

        /**
         * startedAt records when content handling began; linkOrCopyFiles then runs on the
         * executor.
         */
        private void scheduleLinkOrCopy() {
            startedAt = System.currentTimeMillis();
            executor.submit(() -> linkOrCopyFiles());
        }

        /**
         * Only verified items, in practice the main archive, drive zipPercent; each referencing
         * game recomputes it from downloaded and size.
         */
        private void reportProgress() {
            try {
                if (verified) {
                    for (GameFileRef ref : refs) {
                        ref.game.updateZipProgress();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void notifyAllDone() {
            for (GameFileRef ref: refs) {
                ref.game.finishGame();
            }
        }

        private void notifyFinished() {
            for (GameFileRef ref: refs) {
                ref.game.scheduleSave();
            }
        }

        /**
         * Clearing flags makes the item look never attempted, so downloadItems starts it again;
         * each referencing game gets the item in its fileMap and is queued.
         */
        private void registerForGames() {
            flags = 0;
            for (GameFileRef ref: refs) {
                ref.game.fileMap.put(ref.path, this);
                onGameToBeDownloaded(ref.game);
            }
        }

        /**
         * Runs after a verified download. The list item and items marked verified are skipped. The
         * temporary file is moved to the first ref's location, which becomes localFile, and the
         * other refs are linked or copied from it. As soon as a ref's file already exists the
         * method returns, even after the move, and the refs after it are left untouched.
         */
        private void linkOrCopyFiles() {
            if (downloading) {
                return;
            }

            if (verified) {
                return;
            }

            try {
                boolean notSaved = true;
                ArrayList<GameFileRef> refRemains = new ArrayList<GameFileRef>();
                for (GameFileRef ref : refs) {
                    File target = ref.getFile();
                    if (target.exists()) {
                        return;
                    }

                    if (notSaved) {
                        tempFile.renameTo(target);
                        localFile = target;
                        flags |= ItemVerified;
                        notSaved = false;
                        ref.game.onItemDone(this, ref);
                    } else {
                        refRemains.add(ref);
                    }
                }

                if (!refRemains.isEmpty()) {
                    copyOrLink(localFile, refRemains);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void reportChunk() {
            reportProgress();
        }

        // parses "md5,size,contentType,contentEncoding,path" and returns the path
        String parseLine(String line) {
            // fields only counts non-empty positions for the error text. The digest must be 32 hex
            // characters, and the fourth field is checked but not stored, so contentEncoding is
            // not set here. A path containing a comma is rejected. Example:
            // "<digest>,1234,image/png,utf8,/img/a.png" gives size 1234, contentType "image/png"
            // and returns "/img/a.png".
            int length = line.length();
            int commaAt = line.indexOf(',', 0);
            if (commaAt == -1) {
                throw new IllegalStateException("number of fields not right:1 : " + line + " gameCode:" + responseCode);
            }
            byte[] digest = fromHex(line.substring(0, commaAt));
            if (digest.length != 16) {
                throw new IllegalStateException("md5 length is not right");
            }
            md5Key = new Md5Key(digest);

            int start = commaAt + 1;
            int fields;
            if (start < length) {
                fields = 2;
            } else {
                fields = 1;
            }
            commaAt = line.indexOf(',', start);
            if (commaAt == -1) {
                throw new IllegalStateException("number of fields not right:" + fields + " : " + line);
            }
            size = Integer.parseInt(line.substring(start, commaAt));

            start = commaAt + 1;
            if (start < length) {
                fields++;
            }
            commaAt = line.indexOf(',', start);
            if (commaAt == -1) {
                throw new IllegalStateException("number of fields not right:" + fields + " : " + line);
            }
            contentType = line.substring(start, commaAt);

            start = commaAt + 1;
            if (start < length) {
                fields++;
            }
            commaAt = line.indexOf(',', start);
            if (commaAt == -1) {
                throw new IllegalStateException("number of fields not right:" + fields + " : " + line);
            }

            start = commaAt + 1;
            if (start < length) {
                fields++;
            }
            if (line.indexOf(',', start) != -1) {
                throw new IllegalStateException("number of fields not right:" + fields + " : " + line);
            }
            return line.substring(start);
        }

        /**
         * A second concurrent call returns at once without doing anything. The source must exist
         * with exactly size bytes. For each target it tries, in order, a java.nio hard link (API
         * 26+), Os.link (API 21+), a symbolic link (API 26+, not for .mp3), and a plain copy, then
         * counts the ref as done. Targets that equal the source or already exist are skipped.
         */
        void copyOrLink(File src, ArrayList<GameFileRef> refRemains) {
            if (!saving.compareAndSet(false, true)) {
                return;
            }

            try {
                if (src == null) {
                    try {
                        throw new NullPointerException();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (src.length() != size) {
                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append("size not right, expecting:" + size + ", but " + src.length());
                        for (GameFileRef ref : refs) {
                            sb.append(',');
                            sb.append(ref.game.id);
                            sb.append(':');
                            sb.append(ref.pathInGame);
                        }
                        throw new Exception(sb.toString());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return;
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Path srcPath = src.toPath();
                        BasicFileAttributes srcStt = Files.readAttributes(srcPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                        if (srcStt.isSymbolicLink()) {
                            try {
                                throw new Exception("should not copy from symbolic link!");
                            } catch (Throwable eFile) {
                                eFile.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // With no list given, every ref whose file differs from the source and is missing
                // is handled.
                ArrayList<GameFileRef> refs3Copy = (refRemains != null) ? refRemains : new ArrayList<GameFileRef>();
                if (refRemains == null) {
                    for (GameFileRef ref : refs) {
                        File dst = ref.getFile();
                        if (!dst.equals(src) && !dst.exists()) {
                            refs3Copy.add(ref);
                        }
                    }
                }

                String srcPathStr = src.getAbsolutePath();
                Path spath = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    spath = src.toPath();
                }

                for (GameFileRef ref : refs3Copy) {
                    File target = ref.getFile();
                    String pathTarget = target.getAbsolutePath();
                    if (srcPathStr.equals(pathTarget)) {
                        continue;
                    }
                    if (target.exists()) {
                        continue;
                    }

                    try {
                        boolean success = false;
                        Path tp = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            tp = target.toPath();
                            if (shouldTryHardLink26()) {
                                try {
                                    Path hardLink = Files.createLink(tp, spath);
                                    if (hardLink != null) {
                                        success = true;
                                    }
                                    Unzipper.hardlink26++;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    // When Files.createLink fails, each installed provider is
                                    // asked to create the link; the result is only printed and
                                    // success stays false, so the later steps still run.
                                    List<FileSystemProvider> providers = FileSystemProvider.installedProviders();
                                    System.out.println("#fsp:" + providers.size());
                                    for (FileSystemProvider fsp : providers) {
                                        System.out.println(fsp.getClass().getName());
                                        try {
                                            fsp.createLink(tp, spath);
                                        } catch (Throwable ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }
                                // The tested flag is set after the first attempt whatever its
                                // result, so one failure with no earlier success turns this method
                                // off for the rest of the process.
                                Unzipper.hardlink26_tested = true;
                            }
                        }

                        if (!success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (Unzipper.shouldTryHardLink21()) {
                                try {
                                    Os.link(srcPathStr, pathTarget);
                                    Unzipper.hardlink21++;
                                    success = true;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                Unzipper.hardlink21_tested = true;
                            }
                        }

                        if (!success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (shouldUseSymlink(ref.path)) {
                                try {
                                    BasicFileAttributes dstStt = Files.readAttributes(tp, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                                    // exists() follows links, so a dangling symbolic link at the
                                    // target looked absent above; removing it here lets the new
                                    // link be created.
                                    if (dstStt.isRegularFile() || dstStt.isSymbolicLink()) {
                                        target.delete();
                                    }
                                } catch (Throwable e) {

                                }
                                try {
                                    Path sym;
                                    sym = Files.createSymbolicLink(tp, spath);
                                    if (sym != null) {
                                        success = true;
                                    } else {
                                        success = false;
                                    }
                                    Unzipper.symboliclink++;
                                } catch (Throwable eFile) {
                                    System.err.println(spath);
                                    System.err.println(tp);
                                    eFile.printStackTrace();
                                    // A missing parent folder is the case retried: it is created
                                    // and the link is tried once more.
                                    target.getParentFile().mkdirs();

                                    try {
                                        Path sym;
                                        sym = Files.createSymbolicLink(tp, spath);
                                        if (sym != null) {
                                            success = true;
                                        } else {
                                            success = false;
                                        }
                                        try {
                                            throw new Exception("fixed");
                                        } catch (Throwable exr) {
                                            exr.printStackTrace();
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                Unzipper.symboliclink_tested = true;
                            }
                        }

                        if (!success) {
                            // On API 26 and above Files.copy throws when the target already
                            // exists, so only a missing target is copied; the throw skips
                            // onItemDone for this ref.
                            Unzipper.copyFile(src, target);
                        }
                        ref.game.onItemDone(this, ref);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                saving.set(false);
            }
        }


        /**
         * A null item ranks this one higher. An item without a key ranks above one with a key, and
         * otherwise the keys decide.
         */
        public int compareItem(FileItem item) {
            return item == null ? 1 : (md5Key == null ? (item.md5Key == null ? 0 : 1) : (item.md5Key == null ? -1 : md5Key.compareKey(item.md5Key))) ;
        }

        @Override
        public int compareTo(Object o) {
            return compareItem((FileItem) o);
        }

        @Override
        public int hashCode() {
            if (md5Key != null) {
                return md5Key.hashCode();
            }

            return super.hashCode();
        }


        /**
         * Writes the lines saveState stores, in the format parseLine reads. Missing content types
         * are guessed from the file name, with .json and .js added by hand. Text types get "utf8"
         * as encoding, and size is refreshed from localFile. Each ref gives one line differing
         * only in path, and an item without refs writes the path "null". A content type still null
         * is written as the text "null".
         */
        void writeLines(PrintWriter pw) {
            if (contentType == null) {
                if (localFile != null) {
                    String name = localFile.getName();
                    contentType = URLConnection.getFileNameMap().getContentTypeFor(name);
                    if (contentType == null) {
                        if (name.endsWith(".json")) {
                            contentType = "application/json";
                        } else if (name.endsWith(".js")) {
                            contentType = "application/javascript";
                        }
                    }
                }
            }

            if (contentEncoding == null) {
                if (localFile != null) {
                    String name = localFile.getName();
                    if (name.endsWith(".js") || name.endsWith(".json") || name.endsWith(".css") || name.endsWith(".html")) {
                        contentEncoding = "utf8";
                    }
                }
            }

            String sMD5 = "";
            if (md5Key != null) {
                sMD5 = toHex(md5Key.bytes);
            }

            if (localFile != null) {
                size = (int) localFile.length();
            }
            if (refs.isEmpty()) {
                pw.println(sMD5 + "," + size + "," + contentType + "," + contentEncoding + "," + null);
            } else {
                for (GameFileRef ref2: refs) {
                    pw.println(sMD5 + "," + size + "," + contentType + "," + contentEncoding + "," + ref2.path);
                }
            }
        }

        /**
         * Matches by identity or by game id, so two Game objects with the same id count as the
         * same game.
         */
        public boolean usedBy(Game game) {
            for (GameFileRef ref : refs) {
                if (ref.game == game || ref.game.id.equals(game.id)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * A ref with the same pathInGame and game id as an existing one is rejected with false.
         * Path registration and a save are scheduled only for items with a digest that are not the
         * list item, and saving is skipped in test mode.
         */
        final boolean addRef(GameFileRef ref) {
            if (ref == null) {
                throw new NullPointerException();
            }

            for (GameFileRef ref2: refs) {
                if (ref2 != null) {
                    if (ref2.pathInGame.equals(ref.pathInGame)) {
                        if (ref2.game.id.equals(ref.game.id)) {
                            return false;
                        }
                    }
                }
            }

            refs.add(ref);

            if (!downloading && md5Key != null) {
                ref.game.registerPath(ref.pathInGame, this);
                if (!doTest) {
                    ref.game.scheduleSave();
                }
            }

            return true;
        }

        /**
         * The digest is computed from localFile's content only when no key exists yet, so a
         * synthetic or parsed key is kept.
         */
        byte[] ensureMd5() throws IOException, NoSuchAlgorithmException {
            if (md5Key == null) {
                computeMd5Key();
            }
            return md5Key.bytes;
        }

        Md5Key computeMd5Key() throws IOException, NoSuchAlgorithmException {
            if (md5Key == null) {
                byte[] md5Local = md5Of(localFile);
                md5Key = new Md5Key(md5Local);
            }

            return md5Key;
        }

        /**
         * Downloads the content into tempFile, resuming with a Range request, then checks it
         * against the digest and schedules linking. busy admits one downloader per item. Another
         * caller that names a Cdn waits on the item's monitor until the item is downloaded or an
         * error is recorded; one that names none returns at once. Checked exceptions leave through
         * rethrow.
         */
        public void downloadFrom(GameFileRef ref, Cdn specifiedCdn) {
            try {
                if (busy.compareAndSet(false, true)) {
                    boolean slotAcquired = false;
                    GameFileRef ref2 = ref;

                    try {
                        // Verified or downloaded content needs no request; the call only logs
                        // which games reference it and returns.
                        if ((flags & ItemVerified) != 0) {
                            String s = "verified already, no point to download:";
                            for (GameFileRef ref3: refs) {
                                s += " " + ref3.game.id + ":" + ref3.path;
                            }
                            Log.i(tag, s);
                            return;
                        }

                        if ((flags & ItemDownloaded) != 0) {
                            String s = "downloaded already, no point to download:";
                            for (GameFileRef ref3: refs) {
                                s += " " + ref3.game.id + ":" + ref3.path;
                            }
                            Log.i(tag, s);
                            return;
                        }

                        // Reconciles state with the temporary file. The assignment of
                        // ItemDownloaded replaces every other bit. A recorded count above size
                        // deletes the file and starts over, and a missing file clears the
                        // downloaded bit.
                        if (tempFile != null) {
                            if (tempFile.exists()) {
                                if (size > 0) {
                                    if (downloaded == size) {
                                        flags = ItemDownloaded;
                                        downloaded = tempFile.length();
                                    } else if (downloaded > size) {
                                        tempFile.delete();
                                        downloaded = 0;
                                    } else {
                                        downloaded = tempFile.length();
                                    }
                                }
                            } else {
                                flags &= ~ItemDownloaded;
                            }
                        } else {
                            flags &= ~ItemDownloaded;
                        }

                        if ((flags & ItemDownloaded) == 0) {
                            Cdn cdn2;
                            // Without both a ref and a Cdn, acquireSlotFor chooses them and
                            // reserves a slot. -1 returns quietly, leaving the item without state
                            // bits so a later downloadItems call starts it again.
                            if (ref == null || specifiedCdn == null) {
                                int slot = acquireSlotFor(this);
                                if (slot == -1) {
                                    return;
                                }
                                ref2 = this.ref;
                                cdn2 = this.cdn;
                                if (ref2 == null || cdn2 == null) {
                                    try {
                                        throw new Exception();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                slotAcquired = true;
                            } else {
                                cdn2 = specifiedCdn;
                            }

                            // The temporary file lies under gameFiles at the ref's list path, not
                            // inside the game folder: "/img/a.png" goes to gameFiles/img/a.png.
                            if (tempFile == null) {
                                prepareTempFile(ref2);
                            }

                            // Counts attempts; downloadItems compares this with tryMax.
                            tryCount++;
                            String path = ref2.path;
                            String pathEncoded = path.replace(" ", "%20");
                            url = cdn2.baseUrl + pathEncoded;
                            if (doTest) {
                                debugWriter.println(url);
                                debugWriter.flush();
                            }

                            boolean completed = false;
                            requestLoop:
                            while (true) {
                                String requestUrl;
                                // The list, index and archive get a timestamp query on each
                                // request; other files are requested with their digest, so
                                // different content means a different URL.
                                if (needAppending(pathEncoded)) {
                                    requestUrl = url + "?t=" + System.currentTimeMillis();
                                } else {
                                    requestUrl = url + "?md5=" + toHex(md5Key.bytes);
                                }

                                URL urlObj = new URL(requestUrl);
                                HttpURLConnection httpURLConnection = (HttpURLConnection) urlObj.openConnection();
                                httpURLConnection.setRequestMethod("GET");

                                // Resumes from the bytes already saved. Example: 40,000 of 100,000
                                // bytes sends "bytes=40000-". When the file already holds size
                                // bytes, the loop ends without connecting; a larger file is
                                // deleted and fetched whole.
                                if (tempFile != null && tempFile.exists()) {
                                    downloaded = tempFile.length();
                                    if (downloaded == size) {
                                        flags |= ItemDownloaded;
                                        completed = true;
                                        break;
                                    }

                                    if (downloaded > size) {
                                        resetPartial();
                                    } else {
                                        String range = "bytes=" + downloaded + "-";
                                        httpURLConnection.setRequestProperty("Range", range);
                                    }
                                }

                                // Example: a 5,000,000-byte file gives 5,000,000 / 1024 / 100 = 48
                                // with integer division, so the timeout is 10,000 + 48,000 =
                                // 58,000 ms. Files up to 100 KB get 10 seconds.
                                int timeout = 10000;
                                if (size > 100 * 1024) {
                                    timeout = 10000 + size / 1024 / 100 * 1000;
                                }
                                httpURLConnection.setReadTimeout(timeout);
                                httpURLConnection.connect();
                                responseCode = httpURLConnection.getResponseCode();
                                if (doTest) {
                                    debugWriter.println(responseCode + ":" + requestUrl);
                                } else {
                                    Log.i(tag, responseCode + ":" + requestUrl);
                                }
                                // Any status other than 200 or 206 marks the item failed; 404 and
                                // 416 also drop its path from the game's fileMap. A code 8 failure
                                // carrying up to 20 response headers is sent, and the exception is
                                // flagged removeItem and thrown.
                                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                    flags |= ItemFailedToDownload;
                                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND ||
                                            responseCode == 416) {
                                        ref2.game.fileMap.remove(ref2.path);
                                    }

                                    StringBuilder sb = new StringBuilder();
                                    sb.append("{\"build\": \"" + buildId + "\",");
                                    sb.append("\"code\":");
                                    sb.append(responseCode);

                                    sb.append(",\"headers\":[");
                                    int n = 0;
                                    while (n < 20) {
                                        try {
                                            String key = httpURLConnection.getHeaderFieldKey(n);
                                            String val = httpURLConnection.getHeaderField(n);
                                            if (val != null) {
                                                if (n > 0) {
                                                    sb.append(',');
                                                }
                                                sb.append("{\"name\":\"" + key + "\",\"value\":\"" + val + "\"}");
                                            }
                                            n++;
                                        } catch(Throwable e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }

                                    sb.append("],");
                                    sb.append("\"gameCode\":");
                                    sb.append("\"");
                                    sb.append(ref2.game.id);
                                    sb.append("\",");
                                    sb.append("\"url\":\"");
                                    sb.append(url);
                                    sb.append("\"}");
                                    DownloadException de = new DownloadException(8, sb.toString());
                                    de.removeItem = true;
                                    ref2.game.notifyFailureAsync(de);
                                    throw de;
                                }

                                // Keeps up to 20 headers from this response; a field index the
                                // connection does not support ends the loop.
                                headers.clear();
                                for (int i = 0; i < 20; i++) {
                                    try {
                                        String key = httpURLConnection.getHeaderFieldKey(i);
                                        String value = httpURLConnection.getHeaderField(i);
                                        if (key != null) {
                                            headers.put(key, value);
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }

                                // Content type and encoding are taken from the first successful
                                // response only.
                                if (contentType == null) {
                                    contentType = httpURLConnection.getContentType();
                                    contentEncoding = httpURLConnection.getContentEncoding();
                                }

                                // A size of 0 means unknown: Content-Length plus the bytes already
                                // saved. Example: 60,000 bytes left and 40,000 saved give 100,000.
                                // A missing Content-Length counts as -1.
                                if (size == 0) {
                                    size = httpURLConnection.getContentLength();
                                    if (tempFile != null) {
                                        size = (int) (size + tempFile.length());
                                    }
                                }
                                InputStream is = new BufferedInputStream(httpURLConnection.getInputStream());
                                // Appends when resuming, otherwise truncates; the Range header and
                                // this flag both depend on downloaded.
                                FileOutputStream os = new FileOutputStream(tempFile, downloaded > 0);
                                byte[] buffer = new byte[4096];
                                while (true) {
                                    int read = 0;
                                    try {
                                        // "unexpected end of stream" is accepted only when all
                                        // bytes have already arrived; read then stays 0 and the
                                        // stream is treated as finished.
                                        read = is.read(buffer);
                                    } catch (ProtocolException e) {
                                        lastError = e;
                                        if (!"unexpected end of stream".equals(e.getMessage()) || downloaded != size) {
                                            throw e;
                                        }
                                    }
                                    if (read > 0) {
                                        os.write(buffer, 0, read);
                                        downloaded += read;
                                        // Each chunk submits a reportChunk task to the executor,
                                        // so zip progress can update while the body is still
                                        // arriving.
                                        executor.submit(()->reportChunk());
                                        continue;
                                    }

                                    os.flush();
                                    os.close();
                                    is.close();
                                    // The list item has size -1: once the stream ends, the
                                    // temporary file replaces the list through finalizeTemp, and
                                    // the method returns without a digest check.
                                    if (size == -1) {
                                        Log.i(tag, "for cfg?");
                                        flags |= ItemDownloaded;
                                        finalizeTemp();
                                        return;
                                    }

                                    // An exact byte count leaves both loops and goes on to
                                    // verification.
                                    if (downloaded == size) {
                                        flags |= ItemDownloaded;
                                        completed = true;
                                        break requestLoop;
                                    }

                                    // More bytes than expected sends code 6, deletes the partial
                                    // file and throws, so the next attempt starts from zero.
                                    if (downloaded > size) {
                                        flags |= ItemFailedToDownload;
                                        long length = localFile != null ? localFile.length() : -1;
                                        String s = "{\"expecting\":" + size + "," +
                                                "\"downloaded\":" + downloaded + "," +
                                                "\"fileLength\":" + length + "," +
                                                "\"md5\":\"" + toHex(md5Key.bytes) + "\"," +
                                                "\"path\":\"" + ref2.pathInGame + "\"," +
                                                "\"url\":\"" + url + "\"}";
                                        DownloadException de = new DownloadException(6, s);
                                        ref2.game.notifyFailureAsync(de);
                                        resetPartial();

                                        throw de;
                                    }

                                    // incomplete: request the rest again
                                    if (doTest) {
                                        debugWriter.println("not fully downloaded:" + downloaded +" " + tempFile.length() + " < " + size);
                                    } else {
                                        Log.i(tag, "not fully downloaded:" + downloaded +" " + tempFile.length() + " < " + size);
                                    }
                                    // A new connection is opened for each pass with a Range header
                                    // for the missing bytes; the loop sets no limit on the number
                                    // of passes.
                                    break;
                                }
                            }

                            if (!completed) {
                                return;
                            }
                        }

                        // With a known digest the temporary file must hash to it. A mismatch sends
                        // code 7, deletes the file and throws; a match schedules linkOrCopyFiles.
                        // Without a digest, one is computed and the file is moved to finalFile,
                        // which throws unless verified is set; that exception is only printed.
                        if ((flags & ItemVerified) == 0) {
                            if (md5Key == null) {
                                try {
                                    ensureMd5();
                                    computeMd5Key();
                                    File target = finalFile();
                                    if (target.length() != tempFile.length()) {
                                        tempFile.renameTo(target);
                                    }
                                    localFile = target;
                                    notifyFinished();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                byte[] md5MightBe = FileItem.md5Of(tempFile);
                                if (compareMD5(md5Key.bytes, md5MightBe) != 0) {
                                    String md5Expected = toHex(md5Key.bytes);
                                    String md5Calculated = toHex(md5MightBe);
                                    toHex(fromHex(toHex(md5Of(tempFile))));
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("{\"md5Expecting\":\"" + md5Expected + "\",");
                                    sb.append("\"md5Calculated\":\"" + md5Calculated + "\",");
                                    sb.append("\"size\":" + size + ",");
                                    sb.append("\"fileLength\":" + tempFile.length() + ",");
                                    sb.append("\"code\":\"" + ref2.game.id + "\",\"path\":\"" + ref2.pathInGame + "\"}");
                                    resetPartial();

                                    DownloadException de = new DownloadException(7, sb.toString());
                                    ref2.game.notifyFailureAsync(de);
                                    throw de;
                                }
                                scheduleLinkOrCopy();
                            }
                        }
                    } catch (Throwable e) {
                        flags |= ItemFailedToDownload;
                        lastError = e;
                        if (e instanceof ConnectException) {
                            String s = "\",\"gameCode\":\"" + ref2.game.id + "\",\"url\":\"" + url + "\"}";
                            String s2 = "{\"msg\":\"" + e.getMessage() + s;
                            DownloadException de = new DownloadException(7, s2);
                            de.removeItem = false;
                            ref2.game.notifyFailureAsync(de);
                        }

                        throw e;
                    } finally {
                        // A slot is released only when this call took one; releaseSlot also starts
                        // the next queued game at once.
                        if (slotAcquired) {
                            releaseSlot();
                        }
                        // Waiters are woken before busy is cleared; they see either ItemDownloaded
                        // or lastError set, so a failed download also ends their wait.
                        synchronized (this) {
                            this.notifyAll();
                        }
                        busy.set(false);
                    }
                } else if (specifiedCdn != null) {
                    // The wait ends once the item is downloaded, an error is recorded, or the
                    // thread is interrupted.
                    synchronized (this) {
                        while ((flags & ItemDownloaded) == 0 && lastError == null) {
                            try {
                                this.wait();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Passes any Throwable on unchanged, including checked IOExceptions that this
                // method does not declare.
                throw rethrow(e);
            }
        }

        // rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to the type variable T is unchecked and erased, so the original Throwable
            // is thrown as it is; the RuntimeException return type only lets callers write throw
            // rethrow(e).
            throw (T) thrown;
        }

        void prepareTempFile(GameFileRef ref) {
            tempFile = new File(gameFiles, ref.path);
            Log.i(tag, "will save to " + tempFile.getAbsolutePath());
        }

        /**
         * The content-addressed location gameFiles/<digest hex>, the same name loadState reads; it
         * is valid only for verified items and throws otherwise.
         */
        File finalFile() {
            if (verified) {
                return new File(gameFiles, toHex(md5Key.bytes));
            } else {
                throw new IllegalStateException("should not be called");
            }
        }

        /**
         * Replaces the list file with the downloaded one only when the download is non-empty,
         * after backupGameFile moves the old list aside; a null localFile is only printed.
         */
        void finalizeTemp() {
            if (localFile == null) {
                try {
                    throw new Exception();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (tempFile.length() > 0) {
                game.backupGameFile();
                tempFile.renameTo(localFile);
            }
        }

        /**
         * Deletes the partial file and clears the downloaded bit and count, so the next request
         * starts without a Range header.
         */
        void resetPartial() {
            try {
                if (tempFile != null) {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }

                flags &= ~ItemDownloaded;
                downloaded = 0;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Frees the slots, then runs one download check at once instead of waiting for the
         * fixed-delay task.
         */
        void releaseSlot() {
            try {
                releaseSlotFor(this);
                globalCheckDownTasks();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * exists() follows links, so a ref that is a working link also counts. The first ref with
         * a file sets the downloaded and verified bits and returns true; otherwise the item needs
         * downloading.
         */
        public boolean checkLocalCopy() {
            if ((flags & ItemVerified) != 0) {
                return true;
            }

            ArrayList<GameFileRef> refRemains = new ArrayList<GameFileRef>();
            for (GameFileRef ref2: refs) {
                File file = ref2.getFile();
                if (file.exists()) {
                    flags |= ItemVerified | ItemDownloaded;
                    return true;
                }

                refRemains.add(ref2);
            }

            return false;
        }

        /**
         * Uses the first ref whose file exists and is not a symbolic link as the source; refs
         * whose file is a link are neither source nor target. No source means no local copy: the
         * refs are logged and the item is registered for download again. With every ref present,
         * the item is counted as done; otherwise the missing refs are linked or copied.
         */
        void copyToGameDir() {
            ArrayList<GameFileRef> refsRemain = new ArrayList<GameFileRef>();
            File referring = null;
            for (GameFileRef ref: refs) {
                File file = ref.getFile();
                if (file.exists()) {
                    boolean symbolicLink = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Path filePath = file.toPath();
                            BasicFileAttributes attributes = Files.readAttributes(
                                    filePath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                            if (attributes.isSymbolicLink()) {
                                symbolicLink = true;
                            }
                        } catch (IOException e) {
                        }
                    }
                    if (symbolicLink) {
                        continue;
                    }

                    if (referring == null) {
                        referring = file;
                    }
                } else {

                    refsRemain.add(ref);
                }
            }

            if (referring == null) {
                try {
                    StringBuilder sb = new StringBuilder();
                    for (GameFileRef ref : refs) {
                        sb.append(' ');
                        sb.append(ref.game.id);
                        sb.append(':');
                        sb.append(ref.path);
                    }
                    throw new Exception(sb.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                    registerForGames();
                }
                return;
            }

            if (refsRemain.isEmpty()) {
                finishDownload();
            } else {
                copyOrLink(referring, refsRemain);
            }
        }

        /**
         * Counts the item as done for each referencing game; onItemDone takes effect only while
         * ItemDownloaded is set.
         */
        void finishDownload() {
            try {
                for (GameFileRef ref2: refs) {
                    ref2.game.onItemDone(this, ref2);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Items are equal only by digest; an item without a key equals nothing but itself.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (o == null) {
                return false;
            }
            if (o instanceof FileItem) {
                FileItem b = (FileItem) o;
                if (md5Key != null && b.md5Key != null) {
                    return this.md5Key.equals(b.md5Key);
                }
            }

            return false;
        }
    }

    /**
     * These paths get a timestamp query in downloadFrom, so every request fetches the current
     * version instead of a cached one.
     */
    private static boolean needAppending(String path) {
        return path.equals("/ListDocuments.txt")
            || path.equals("/index.html")
            || path.equals("/game.zip");
    }

    /**
     * Queues the game once. The first queued game starts a fixed-delay task: after 10,000 ms and
     * then every 5,000 ms it runs globalCheckDownTasks, and it cancels itself and clears
     * downloadCheck when the queue is empty. A game already queued only produces a log line.
     */
    static void onGameToBeDownloaded(Game game) {
        if (!gamesToDownload.contains(game)) {
            gamesToDownload.add(game);
            if (downloadCheck == null) {
                downloadCheck = executor.scheduleWithFixedDelay(() -> {
                    try {
                        Log.i(tag, "will check download tasks");
                        globalCheckDownTasks();
                        if (gamesToDownload.isEmpty()) {
                            Log.i(tag, "all games are downloaded");
                            if (downloadCheck != null) {
                                Log.i(Unzipper.tag, "download routine is canceled");
                                downloadCheck.cancel(false);
                                downloadCheck = null;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }, timer2checkDownloadCompletion * 2, timer2checkDownloadCompletion, TimeUnit.MILLISECONDS);
            }
        } else {
            Log.i(tag, "no game to download");
        }
    }

    /**
     * Same rule for Os.link: try until the first attempt, then only after at least one success.
     */
    static boolean shouldTryHardLink21() {
        return !hardlink21_tested || hardlink21 > 0;
    }

    /**
     * Below API 26 the bytes are copied by hand in 4 KB chunks, overwriting any existing file, and
     * counted in nFileCopied. From API 26 Files.copy is used, which throws
     * FileAlreadyExistsException when dest exists.
     */
    private static void copyFile(File src, File dest) throws IOException
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            byte[] buf = new byte[4096];
            FileInputStream fls = new FileInputStream(src);
            BufferedInputStream bfs = new BufferedInputStream(fls);
            FileOutputStream fos = new FileOutputStream(dest);
            BufferedOutputStream bfos = new BufferedOutputStream(fos);
            int nRead;
            while ((nRead = bfs.read(buf)) != -1) {
                bfos.write(buf, 0, nRead);
            }

            bfos.flush();
            bfos.close();
            bfs.close();
            nFileCopied++;
        } else {
            Path srcPath = src.toPath();
            Path destPath = dest.toPath();
            Files.copy(srcPath, destPath);
        }
    }

    /**
     * Reads two characters per byte, case-insensitive. Example: "0aF3" gives {0x0A, 0xF3}. An odd
     * length or a non-hex character throws IllegalStateException.
     */
    public static byte[] fromHex(String s) {
        char[] chars = s.toCharArray();
        if (chars.length % 2 != 0) {
            throw new IllegalStateException("length not right:" + chars.length + " " + s);
        }

        byte[] bytes = new byte[chars.length / 2];
        for (int i = 0; i < chars.length; i += 2) {
            int digitH = fromChar(chars[i]) & 0x0F;
            int digitL = fromChar(chars[i+1]) & 0x0F;
            bytes[i/2] = (byte)((digitH << 4) + digitL);
        }

        return bytes;
    }

    /**
     * Writes two uppercase digits per byte. The unsigned shift acts on the sign-extended int, but
     * toHex(int) keeps only the low four bits, so 0xF3 still gives "F3" and {0x0A, 0xF3} gives
     * "0AF3".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(toHex(bytes[i] >>> 4));
            sb.append(toHex(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Only the low four bits matter: 10 to 15 map to 'A' to 'F' and 0 to 9 map to '0' to '9'.
     */
    static char toHex(int b) {
        int digit = b & 0x0F;
        if (digit > 9) {
            digit += -10 + 'A';
        } else {
            digit += 0 + '0';
        }

        return (char) digit;
    }

    /**
     * Accepts digits and both letter cases; any other character throws with its code in hex.
     */
    static int fromChar(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        } else if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        } else if ('a' <= ch && ch <= 'f') {
            return ch - 'a' + 10;
        } else {
            throw new IllegalStateException("unexpected char:" + Integer.toHexString(ch));
        }
    }
    private static final String szero = "0";

    /**
     * The path is taken relative to prefix: prefix /g/A and file /g/A/img/a.png give "/img/a.png",
     * with pathInGame "/img/a.x.png" from the single-path constructor. The item has no digest yet,
     * so addRef neither registers the path nor schedules a save.
     */
    static void add(File file, String prefix, Game game, ArrayList<FileItem> fileItems) {
        FileItem item = new FileItem(file);
        int trimAt = prefix.length();
        String pathInGame = file.getAbsolutePath().substring(trimAt);
        item.size = (int) file.length();
        item.addRef(new GameFileRef(pathInGame, game));
        fileItems.add(item);
    }

    /**
     * A null folder keeps the current location and only deletes its .tmp files; otherwise the
     * folder becomes the root and is created if missing.
     */
    public static void setLocation(File dir) {
        if (dir == null) {
            clearAllTmpFiles();
            return;
        }
        gameFiles = dir;
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void saveState() {
    }
}
