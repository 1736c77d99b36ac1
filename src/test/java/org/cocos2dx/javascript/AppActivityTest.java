/*
 * Launches the app through the package's launcher intent and checks that it starts AppActivity,
 * places the engine's GL view inside the content view, publishes the activity and an executor in
 * static fields, and finishes local init without error.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.alrivo.NativeAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launcherStartsTheHallAndWiresTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest; the assertion below fails if another
        // activity is declared as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup engine = (ViewGroup) content.getChildAt(0);
        // The engine's layout is the content view's first child, and the GL view is that layout's
        // first child, identified by its content description.
        assertEquals("Cocos2dxGLSurfaceView", engine.getChildAt(0).getContentDescription());
        assertSame(activity, AppActivity.app);
        assertSame(activity, NativeAPI.appActivity);
        assertNotNull(NativeAPI.executor);
        // An empty string from wait4InitDone means init completed without an error message.
        assertEquals("", ManagerLocal.wait4InitDone());
    }
}
