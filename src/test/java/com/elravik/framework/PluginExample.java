package com.elravik.framework;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Hashtable;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: does the native plug-in loader's part (creates a debug plug-in with the
 * app's context, calls one public method) and prints what reached NativeInvoker.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void share() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShareDebug plugin = new ShareDebug(activity);
        Hashtable<String, String> info = new Hashtable<>();
        info.put("SharedText", "hello from the example");
        plugin.share(info);
        // Up to 100 rounds of 20 ms looper time and 20 ms real sleep, about 2 s, stopping at the
        // first NativeInvoker line.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(NativeInvoker.TAG).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Only prints what arrived; nothing is asserted.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeInvoker.TAG))
            System.out.println("NativeInvoker> " + item.msg);
    }
}
