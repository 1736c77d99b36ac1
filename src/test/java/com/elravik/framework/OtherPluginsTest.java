/*
 * Exercises the share, ads, custom, REC and push plug-ins and Wrapper's ad-tracking choice,
 * checking the lines they log at NativeInvoker or, with a bridge object set, under the CocosPlay
 * tag. Each report names the plug-in class in slash form with a number appended, followed by a
 * code and a message. The ad-tracking tests write Wrapper's static plug-in table and support list
 * directly and let the simulation server decide which tracking class is loaded. Tests that need
 * timed work run the main looper explicitly, because posted and delayed tasks run only when it is
 * idled.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.PopupWindow;

import com.elravik.Util.SdkUrls;
import com.nb.yjy158.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Share, ads, custom, REC and push plug-ins and the ad-tracking choice; results at NativeInvoker. */
public class OtherPluginsTest extends PluginTestBase {
    /**
     * Slash-separated package prefix of the plug-in class names as they appear in reports.
     */
    private static final String PKG = "com/elravik/framework/";

    /** A push plug-in as the loader would hand it in. */
    static class LoadedPush implements InterfacePush {
    }

    @Test
    public void shareToastsAndReportsSharedText() throws Exception {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("SharedText", "look at my score");
        // Sharing is expected to report code 0 with the shared text echoed back and to show a
        // success toast.
        new ShareDebug(activity).share(info);
        awaitNative("nativeOnShareResult " + PKG + "ShareDebug2 0 look at my score");
        assertTrue(ShadowToast.showedToast("success to share"));
    }

    @Test
    public void adsPopupShowsReplacesClosesAndHides() throws Exception {
        AdsDebug ads = new AdsDebug(activity);
        ads.showAds(new Hashtable<>());
        awaitNative("nativeOnAdsResult " + PKG + "AdsDebug16 0 ads shown");
        PopupWindow first = AdsDebug.popupWindow;
        Bitmap ad = BitmapFactory.decodeResource(activity.getResources(), R.drawable.plugin_ui_ad);
        assertTrue(first.isShowing());
        // The popup is expected to take the size of the ad bitmap.
        assertEquals(ad.getWidth(), first.getWidth());
        assertEquals(ad.getHeight(), first.getHeight());

        ads.showAds(new Hashtable<>());
        // Idling runs the work that the second showAds posts; the first popup must then be
        // dismissed and a new one stored in the static field.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        PopupWindow second = AdsDebug.popupWindow;
        assertNotSame(first, second);
        // The close image dismisses the popup and clears the static field to null.
        second.getContentView().findViewById(R.id.plugin_image_close).performClick();
        assertFalse(second.isShowing());
        assertNull(AdsDebug.popupWindow);

        ads.showAds(new Hashtable<>());
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow third = AdsDebug.popupWindow;
        // hideAds reports code 1 and dismisses the current popup.
        ads.hideAds(new Hashtable<>());
        awaitNative("nativeOnAdsResult " + PKG + "AdsDebug16 1 ads dismissed");
        assertFalse(third.isShowing());
    }

    @Test
    public void adsShowDialogShowsAlert() {
        // These are resource names again, which the plug-in looks up.
        new AdsDebug(activity).showDialog("plugin_exit_title", "plugin_exit_message");
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.plugin_exit_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.plugin_exit_message), shadowOf(dialog).getMessage());
    }

    @Test
    public void customAndRecReportOneSecondAfterCreation() throws Exception {
        new CustomDebug(activity);
        new RECDebug(activity);
        // 999 ms of looper time is one short of the one-second delay, so nothing may be reported
        // yet; the first 20 ms idle inside awaitNative crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(ShadowLog.getLogsForTag(NativeInvoker.TAG).isEmpty());
        // Custom is expected to report code 80000 here, and REC code 0.
        awaitNative("nativeOnCustomResult " + PKG + "CustomDebug256 80000 CUSTOMRESULT_CUSTOMREXTENSION");
        awaitNative("nativeOnRECResult " + PKG + "RECDebug512 0 init  success");
    }

    @Test
    public void pushResultReachesNative() throws Exception {
        // onPushResult is static and takes any InterfacePush; the report uses the nested class's
        // binary name with its dollar sign.
        PushWrapper.onPushResult(new LoadedPush(), 0, "message arrived");
        awaitNative("nativeOnPushResult " + PKG + "OtherPluginsTest$LoadedPush64 0 message arrived");
    }

    @Test
    public void withCocosPlayBridgeResultsGoThere() throws Exception {
        // Every result type is expected under the CocosPlay tag, each led by its own letter, with
        // nothing at NativeInvoker.
        PluginWrapper.sCocosPlayBridge = new Object();
        new SocialDebug(activity).submitScore("board", 1);
        Hashtable<String, String> info = new Hashtable<>();
        info.put("SharedText", "hi");
        new ShareDebug(activity).share(info);
        new AdsDebug(activity).hideAds(new Hashtable<>());
        new CustomDebug(activity);
        new RECDebug(activity);
        PushWrapper.onPushResult(new LoadedPush(), 0, "pushed");

        awaitLog("CocosPlay", "d " + PKG + "SocialDebug4 1 success to submit");
        awaitLog("CocosPlay", "c " + PKG + "ShareDebug2 0 hi");
        awaitLog("CocosPlay", "f " + PKG + "AdsDebug16 1 ads dismissed");
        awaitLog("CocosPlay", "h " + PKG + "CustomDebug256 80000 CUSTOMRESULT_CUSTOMREXTENSION");
        awaitLog("CocosPlay", "g " + PKG + "RECDebug512 0 init  success");
        awaitLog("CocosPlay", "b " + PKG + "OtherPluginsTest$LoadedPush64 0 pushed");
        assertTrue(ShadowLog.getLogsForTag(NativeInvoker.TAG).isEmpty());
    }

    /** Hands in two plug-ins as the loader would; only adTwo supports ad tracking. */
    private static void handInPlugins() {
        // Replaces Wrapper's static table with two entries keyed adOne and adTwo, each holding an
        // id and a class name.
        Wrapper.mPluginInfo = new Hashtable<>();
        for (String n : new String[] {"One", "Two"}) {
            Hashtable<String, String> item = new Hashtable<>();
            item.put("idPlugin", "id" + n);
            item.put("className", "com/ads/Tracking" + n);
            Wrapper.mPluginInfo.put("ad" + n, item);
        }
        // Only adTwo is on the support list, so the tests can tell a server choice from the
        // fallback.
        Wrapper.mSupportForAdTracking = new ArrayList<>(Arrays.asList("adTwo"));
    }

    @Test
    public void adTrackingLoadsThePluginTheServerNames() throws Exception {
        handInPlugins();
        // The server names idOne, so TrackingOne is loaded even though it is not on the support
        // list.
        server.setAdTrackingId("idOne");
        Wrapper.getAdTrackingClassName();
        awaitNative("loadAdTrackingPlugin com/ads/TrackingOne");
    }

    @Test
    public void adTrackingRequestErrorFallsBackToSupportedPlugin() throws Exception {
        handInPlugins();
        // The failed request makes the choice fall back to the one supported plug-in, TrackingTwo.
        SdkUrls.primaryUrl = "http://127.0.0.1:0/user/"; // nothing answers there
        Wrapper.getAdTrackingClassName();
        awaitNative("loadAdTrackingPlugin com/ads/TrackingTwo");
    }

    @Test
    public void adTrackingStatusOtherThanZeroLoadsNothing() throws Exception {
        handInPlugins();
        // With no id set, the server is expected to answer with a non-zero status; a message is
        // logged under the method's tag and no plug-in is loaded.
        Wrapper.getAdTrackingClassName();
        awaitLog("getAdTrackingClassName", "please go to Enterprise Manage System");
        assertTrue(ShadowLog.getLogsForTag(NativeInvoker.TAG).isEmpty());
    }
}
