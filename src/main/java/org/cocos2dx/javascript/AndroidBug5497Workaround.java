/*
 * On every global layout of the activity's content child, checks whether the visible window height
 * changed, typically because the soft keyboard opened or closed, and resizes the main webview and
 * each Cocos2dx webview. The first positive height and top margin seen for each view are kept in
 * static sparse arrays: key 0 for the main webview and the helper's keys for the others. These
 * values are used to shrink views while the keyboard is up and restore them afterwards. When the
 * keyboard goes away on a device with a navigation bar, the bar is hidden again.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alrivo.NativeAPI;

import java.lang.reflect.Method;

import org.cocos2dx.lib.Cocos2dxWebView;
import org.cocos2dx.lib.Cocos2dxWebViewHelper;

/**
 * Resizes the webviews when the soft keyboard is shown or hidden.
 * <p>
 * To use this class, simply invoke assistActivity() on an Activity that already has its content view set.
 */
public class AndroidBug5497Workaround {

    /**
     * The first child of android.R.id.content, so assistActivity must run after the content view
     * is set. Its visible frame and root view drive every measurement.
     */
    private View mChildOfContent;
    /**
     * Visible bottom at the last completed pass. It starts at 0, so the first layout is always
     * processed.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    /**
     * The layout listener holds this instance, which is why assistActivity can discard the object
     * it creates.
     */
    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);

        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    /**
     * Returns the bottom edge of the visible frame, not its height, so the status bar area counts
     * as usable. Example: on a 2000 px screen with an 800 px keyboard, this returns 1200.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

    /**
     * Reads the system property through reflection on a hidden class. Any failure, or an API below
     * KitKat, returns null, meaning no override.
     */
    private static String getNavBarOverride() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                return (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * Starts from the platform's config_showNavigationBar resource. An override of "1" forces
     * false and "0" forces true. Without the resource, it assumes a navigation bar when there is
     * no hardware menu key.
     */
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            String navBarOverride = getNavBarOverride();
            if ("1".equals(navBarOverride))
                hasNav = false;
            else if ("0".equals(navBarOverride))
                hasNav = true;
            return hasNav;
        } else { // Fallback
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }


    /**
     * The threshold is 100 dp in pixels. At density 3 that is 300 px, so a root bottom of 2000
     * with a visible bottom of 1200 gives a difference of 800, which counts as shown.
     */
    private boolean isKeyboardShown(View rootView) {
        final int SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD = 100;

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        /* heightDiff = rootView height - status bar height (r.top) - visible frame height (r.bottom - r.top) */
        int heightDiff = rootView.getBottom() - r.bottom;
        /* Threshold size: dp to pixels, multiply with display density */
        return heightDiff > SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD * dm.density;
    }

    /**
     * These arrays are static, so they are shared by every instance and outlive an activity. A
     * stored value below 1 counts as unrecorded, so a MATCH_PARENT (-1) or WRAP_CONTENT (-2)
     * height is recorded again on each pass.
     */
    private static SparseIntArray tops = new SparseIntArray();
    private static SparseIntArray heights = new SparseIntArray();
    private int contentHeight;

    private void possiblyResizeChildOfContent() {
        try {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow == usableHeightPrevious) // 可见高度未变化，无需调整
                return;
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            // Example: a root height of 2000 and a usable bottom of 1200 give a difference of 800.
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            AppActivity.WebviewWrapper webview = NativeAPI.appActivity.webview();
            if (null != webview) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webview.getLayoutParams();
                boolean isKeyboardShown = isKeyboardShown(mChildOfContent);
                contentHeight = mChildOfContent.getHeight();
                if (heights.get(0) < 1) {
                    heights.put(0, layoutParams.height);
                    tops.put(0, layoutParams.topMargin);
                }
                // Both tests must pass: the difference must exceed a quarter of the root (800 >
                // 500) and isKeyboardShown must agree. Then the height is 2000 - 800 + topMargin,
                // for example 1250 with a margin of 50. Otherwise the height becomes the usable
                // bottom, which is 2000 once the keyboard is hidden.
                if (heightDifference > (usableHeightSansKeyboard / 4) && isKeyboardShown) {
                    // keyboard probably just became visible
                    layoutParams.height = usableHeightSansKeyboard - heightDifference + layoutParams.topMargin;
                } else {
                    // keyboard probably just became hidden
                    layoutParams.height = usableHeightNow;
                    if (hasNavBar(AppActivity.app)) { // 隐藏键盘之后隐藏 menu
                        hideBottomUIMenu();
                    }
                }
            }
            SparseArray<Cocos2dxWebView> webViews = Cocos2dxWebViewHelper.webViews;
            // These webviews use only the quarter-height test. While the keyboard is up, the
            // height is the original minus the difference plus the original top. Example: 1500 -
            // 800 + 100 = 800 at topMargin 0. After it closes, both recorded values are restored.
            for (int i = 0; i < webViews.size(); i++) {
                int key = webViews.keyAt(i);
                View view = webViews.get(key);
                ViewGroup.LayoutParams vParams = view.getLayoutParams();
                if (vParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) vParams;
                    if (heights.get(key) < 1) {
                        heights.put(key, fParams.height);
                        tops.put(key, fParams.topMargin);
                    }
                    int originalHeight = heights.get(key);
                    if (heightDifference > (usableHeightSansKeyboard / 4)) {
                        fParams.height = originalHeight - heightDifference + tops.get(key);
                        fParams.topMargin = 0; // 键盘弹出后把 topMargin = 0, 所有弹窗的高度都随着键盘设置
                    } else {
                        fParams.height = heights.get(key);
                        fParams.topMargin = tops.get(key);
                    }
                }
            }

            // usableHeightPrevious is updated only after the params are applied. An exception
            // leaves it unchanged, so the next layout tries again.
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Between API 12 and 18 only the navigation flag is set. From KitKat on, the immersive and
     * layout flags keep the content laid out full screen with the bar hidden until the user
     * swipes, and the navigation area is made translucent.
     */
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = AppActivity.app.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = AppActivity.app.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            AppActivity.app.getWindow().addFlags(WindowManager.LayoutParams
                    .FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
