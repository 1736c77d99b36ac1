/*
 * Drives location requests the way a web page would, through the JsBridge object that a fresh web
 * game's WebView exposes under Robolectric. The tests cover three paths: asking for fine and
 * coarse location with request code 3 and then receiving fixes, relaying a denial to the page as
 * an error, and starting both providers at once when a permission is already held. Results are
 * observed as the last script the WebView evaluated and through Robolectric's shadow location
 * manager. GpsLocator keeps static state (locationManager, INSTANCE, pendingTimeout), which the
 * tests read directly, so one test can see values left by another.
 */
package com.alrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** The web page's location jobs, through the JsBridge its WebView registered. */
@RunWith(RobolectricTestRunner.class)
public class GpsLocatorTest {
    /**
     * Both location permissions; requests are compared as sets, so their order in the request does
     * not matter.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private AppActivity activity;
    private ShadowWebView page;
    private JsBridge bridge;

    @Before
    public void openWebGame() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The nanoTime suffix gives each test its own game id, so no two tests open the same game.
        NativeAPI.openWebview("http://127.0.0.1/gps.html", "gps-" + System.nanoTime());
        page = shadowOf(activity.webview().webView);
        // This is the very object the activity registered on the WebView, so calls on it behave
        // like calls from the page.
        bridge = (JsBridge) page.getJavascriptInterface("JsBridge");
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, about five
     * seconds at most; it returns quietly on timeout, so callers must assert afterwards.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void awaitPage(String js) throws InterruptedException {
        // Only the most recent script counts, so a script that arrives later overwrites the
        // expected text; waits must follow the order in which the page receives its scripts.
        await(() -> js.equals(page.getLastEvaluatedJavascript()));
        assertEquals(js, page.getLastEvaluatedJavascript());
    }

    private static Location fix(String provider, double longitude, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Called with no location permission held, reqLocation must request code 3 for exactly the two
     * location permissions.
     */
    private PermissionsRequest askedFor() {
        bridge.reqLocation();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Set.of(LOCATION), Set.of(request.requestedPermissions));
        return request;
    }

    @Test
    public void withoutPermissionAsksThenGrantedFixesFromBothProvidersReachThePage() throws Exception {
        PermissionsRequest request = askedFor();
        // The grant is made on the shadow application before the callback, because the callback's
        // result array alone does not change what permission checks report.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLocationManager device = shadowOf(GpsLocator.locationManager);
        // Waits until GpsLocator is registered on the network provider before simulating any fix.
        await(() -> device.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(GpsLocator.INSTANCE));

        // A GPS fix at longitude 116.5, latitude 39.75 and accuracy 8 must reach the page with
        // ireason 0; the later network fix shows that both providers feed the same listener.
        device.simulateLocation(fix(LocationManager.GPS_PROVIDER, 116.5, 39.75, 8));
        awaitPage("bk.elravik.onLocation('{\"ireason\":0,\"longitude\":116.5,\"latitude\":39.75,\"accuracy\":8}')");
        device.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 121.25, 31.5, 40));
        awaitPage("bk.elravik.onLocation('{\"ireason\":0,\"longitude\":121.25,\"latitude\":31.5,\"accuracy\":40}')");
    }

    @Test
    public void deniedSendsTheErrorToThePage() throws Exception {
        PermissionsRequest request = askedFor();
        // With both permissions denied, the page gets ireason -1 and the reason text instead of
        // any fix.
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        awaitPage("bk.elravik.onLocation('{\"ireason\":-1,\"sreason\":\"permissions are not granted\"}')");
    }

    @Test
    public void alreadyGrantedStartsUpdatesAtOnceAndStopLocationRemovesThemAndTheTimeout() throws Exception {
        // Coarse permission alone is enough to skip the request and start updates on both
        // providers.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The field is static and may hold a timeout left by an earlier test, so the previous
        // value is kept to detect when a new one is scheduled.
        ScheduledFuture<?> before = GpsLocator.pendingTimeout;
        bridge.reqLocation();
        await(() -> GpsLocator.pendingTimeout != before);
        // No permission request may have been made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ScheduledFuture<?> timeout = GpsLocator.pendingTimeout;
        assertNotSame(before, timeout);
        ShadowLocationManager device = shadowOf(GpsLocator.locationManager);
        assertTrue(device.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(GpsLocator.INSTANCE));
        assertTrue(device.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(GpsLocator.INSTANCE));
        // The timeout is scheduled but has not fired yet.
        assertFalse(timeout.isDone());

        // stopLocation must remove every listener from every provider and cancel the pending
        // timeout.
        bridge.stopLocation();
        assertTrue(device.getLocationUpdateListeners().isEmpty());
        assertTrue(timeout.isCancelled());
    }
}
