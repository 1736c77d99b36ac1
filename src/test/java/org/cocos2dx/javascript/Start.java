/*
 * Starts the app through its launcher entry, as a device would, and lets the app's background work
 * and main-looper tasks settle. It then dumps the decor view tree and every script the Cocos
 * bridge logged. `print` walks the views depth first. It gives each view its size and any content
 * description, and indents each level by two spaces.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches the app under Robolectric through its launcher intent and prints
 * its view tree and the scripts it sent to the hall's JavaScript. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void app() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // `setup()` runs create, start, resume and visible, so the window's views exist when they
        // are printed.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        System.out.println("started " + activity.getClass().getName() + ", cache init: '" + ManagerLocal.wait4InitDone() + "'");
        // The sleep gives work on other threads time to post to the main looper, and `idle()` then
        // runs what was posted before the tree is read.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView(), "");
        // `ShadowLog` keeps the `Log` calls made during the run, and the bridge logs each script
        // it receives under its `TAG`.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG))
            System.out.println("JS> " + item.msg);
    }

    /**
     * Prints a line such as `View 0x0 "Cocos2dxGLSurfaceView"` for a view that has not been laid
     * out.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getContentDescription() != null ? " \"" + view.getContentDescription() + "\"" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
