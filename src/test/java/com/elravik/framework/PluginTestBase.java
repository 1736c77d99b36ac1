package com.elravik.framework;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;

import com.elravik.sim.SdkSimServer;
import com.nb.yjy158.R;

import java.net.BindException;
import java.time.Duration;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the plug-in loader finds it (AppActivity, whose onCreate runs
 * PluginWrapper.init) and the SDK simulation server on the port the app's setting names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected AppActivity activity;
    protected SdkSimServer server;

    @Before
    public void startAppAndServer() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The server listens on the port of the app's own SDK URL, so plug-in requests reach it.
        int port = Uri.parse(activity.getString(R.string.sdk_primary_url)).getPort();
        // The previous test's server may still hold the port; binding is retried every 200 ms for
        // up to 60 s, then the BindException is thrown.
        long end = System.currentTimeMillis() + 60000;
        while (server == null) {
            try {
                server = new SdkSimServer(port);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // The bridge is static; clearing it lets the next test report to NativeInvoker again.
        PluginWrapper.sCocosPlayBridge = null;
    }

    /**
     * Waits until a line containing text reached the tag's log, running the main looper with its
     * clock moved on as much as real time went by.
     */
    protected static void awaitLog(String tag, String text) throws InterruptedException {
        // Fails after 10 s without a matching line.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Moving the looper clock on lets delayed posts, such as reports sent one second after
            // creation, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
                if (item.msg.contains(text))
                    return;
            Thread.sleep(20);
        }
        fail("no '" + text + "' in " + tag + " log: " + ShadowLog.getLogsForTag(tag));
    }

    /** Waits until a result containing text reached NativeInvoker. */
    protected static void awaitNative(String text) throws InterruptedException {
        awaitLog(NativeInvoker.TAG, text);
    }

    protected static AlertDialog latestDialog() {
        // Dialogs are shown from posts to the main looper; idling first makes the latest one
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
