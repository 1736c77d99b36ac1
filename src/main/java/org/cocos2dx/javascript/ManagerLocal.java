/*
 * Static entry points that forward to CacheManager for cache lookups, version ids, initialisation
 * and storage stats. downloadToLocal attaches one shared DownloadNotifier to each entry before
 * binding it to a URL and directory. The notifier stores progress, completion and failure events
 * in concurrent collections and posts a flush to the GL thread, where each event becomes a
 * bk.alert JavaScript call. Progress and completion are merged per directory name, while failures
 * are queued and released no more than one per notifyIntervalMs.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.util.Log;

import com.alrivo.CacheManager;
import com.alrivo.NativeAPI;

import java.util.Enumeration;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class ManagerLocal {
    static int count = 0;
    static Timer timer = new Timer();
    /**
     * One notifier serves every download, so its maps merge events from all entries by dirName.
     */
    static DownloadNotifier notifier = new DownloadNotifier();
    static String tag = "ManagerLocal";

    public static void newGame() {
    }

    public static int canLoadFromLocal(String name) {
        return CacheManager.canLoadFromLocal(name);
    }

    /**
     * The listener is attached before bindEntry, so any callbacks that bindEntry triggers reach
     * the notifier.
     */
    public static void downloadToLocal(String name, final String url, String dirName) {
        Log.e(tag, "downloadToLocal for " + name + ":" + url + ":" + dirName);
        CacheManager.ResourceEntry entry = CacheManager.getOrCreateEntry(name);
        entry.setListener(notifier);
        CacheManager.bindEntry(entry, url, dirName);
    }

    public static String getVersionId(String fileName) {
        return CacheManager.getVersionId(fileName);
    }

    public static boolean testInitDone() {
        return CacheManager.isInitialized();
    }

    public static String wait4InitDone() {
        return CacheManager.awaitState();
    }

    static void initCache(ScheduledExecutorService executor) {
        // The cache root is the app-private directory returned by getDir, which creates it if it
        // does not exist.
        CacheManager.init(executor, AppActivity.app.getDir("gameFiles", Context.MODE_PRIVATE));
    }

    private static void notifyInitEnd(final int state, final String remoteUrl) {
        // Runs on the GL thread, where the Cocos2dx bridge evaluates scripts. remoteUrl is placed
        // inside single quotes in the call.
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String js = "bk.alert.onInitEnd(" + state + ",'" + remoteUrl + "');";
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static String storage() {
        return CacheManager.getStatsJson();
    }

    private static class DownloadNotifier implements CacheManager.EntryListener {
        /**
         * Only the latest entry per dirName is kept, so several progress callbacks between flushes
         * produce one JavaScript call. The value sent is read from entry.game.getProgress() at
         * flush time, not from the callback's percent.
         */
        ConcurrentHashMap<String/*dirName*/, CacheManager.ResourceEntry> progressMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<String/*dirName*/, CacheManager.ResourceEntry> doneMap = new ConcurrentHashMap<>();
        /**
         * Keeps every failure in arrival order. Unlike the maps, nothing is merged.
         */
        ConcurrentLinkedQueue<CacheManager.DownloadException> failedQueue = new ConcurrentLinkedQueue<>();
        long notifyIntervalMs = 1000;
        /**
         * Time of the last reported failure. It starts at 0, so the first failure is reported at
         * once.
         */
        long lastNotifyTime;
        AtomicBoolean flushing = new AtomicBoolean();
        /**
         * A single reused Runnable, so every post runs the same guarded flush.
         */
        Runnable flushRunnable = this::flushGuarded;

        // only one flush runs at a time
        private void flushGuarded() {
            // A flush that arrives while another is running returns immediately. Its events stay
            // in the collections for the next flush.
            if (flushing.compareAndSet(false, true)) {
                try {
                    flushQueues();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    flushing.set(false);
                }
            }
        }

        private void postFlush() {
            try {
                AppActivity.app.runOnGLThread(flushRunnable);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        void flushQueues() {
            for (Enumeration<String> keys = progressMap.keys(); keys.hasMoreElements(); ) {
                // The key enumeration is weakly consistent. remove may return null for a key
                // already taken, and entries added during the loop wait for a later flush.
                CacheManager.ResourceEntry entry = progressMap.remove(keys.nextElement());
                if (entry == null)
                    continue;
                try {
                    String js = "bk.alert.onDownloadProgress(" + JSONObject.quote(entry.dirName) + "," + entry.game.getProgress() + ");";
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            for (Enumeration<String> keys = doneMap.keys(); keys.hasMoreElements(); ) {
                CacheManager.ResourceEntry entry = doneMap.remove(keys.nextElement());
                if (entry == null)
                    continue;
                try {
                    String js = "bk.alert.onDownloadDone(" + JSONObject.quote(entry.dirName) + ");";
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            long now = System.currentTimeMillis();
            // failures are reported one per interval
            if (lastNotifyTime + notifyIntervalMs < now) {
                CacheManager.DownloadException err = failedQueue.poll();
                if (err != null) {
                    CacheManager.ResourceEntry entry = err.entry;
                    // An error with no entry is reported with an empty directory name.
                    String dirName = (entry != null ? entry.dirName : "");
                    int code = err.code;
                    String reason = err.getMessage();
                    try {
                        String js = "bk.alert.onDownloadFailed(" + JSONObject.quote(dirName) + "," + code + "," + JSONObject.quote(reason) + ");";
                        Cocos2dxJavascriptJavaBridge.evalString(js);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    lastNotifyTime = now;
                }
            }
            // Rescheduling while failures remain keeps draining the queue one report per interval.
            if (!failedQueue.isEmpty())
                scheduleFlush(notifyIntervalMs);
        }

        void scheduleFlush(long timeoutMs) {
            // Any positive timeout waits notifyIntervalMs on the executor before posting to the GL
            // thread. Zero or less posts to the GL thread at once.
            if (timeoutMs > 0)
                NativeAPI.executor.schedule(this::postFlush, notifyIntervalMs, TimeUnit.MILLISECONDS);
            else {
                AppActivity.app.runOnGLThread(flushRunnable);
            }
        }

        @Override
        public void onError(CacheManager.DownloadException e) {
            Log.i(tag, "failed to download:" + e.code + " : " + e.getMessage());
            failedQueue.add(e);
            scheduleFlush(0);
        }

        @Override
        public void onEntry(CacheManager.ResourceEntry entry) {
            Log.i(tag, entry.name + " " + entry.dirName + " downloaded successfully.");
            doneMap.put(entry.dirName, entry);
            scheduleFlush(0);
        }

        @Override
        public void onEntryProgress(CacheManager.ResourceEntry entry, int percent) {
            Log.i(tag, entry.dirName + " downloaded " + percent + "%");
            progressMap.put(entry.dirName, entry);
            scheduleFlush(0);
        }
    }
}
