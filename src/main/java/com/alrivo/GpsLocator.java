/*
 * Connects Android location services to the JavaScript side. startLocation checks permission and
 * either asks for it or goes on to request updates; a permission answer comes back through
 * onRequestPermissionsResult. Both paths pass through NativeAPI.executor and then the UI thread
 * before requestUpdates registers the shared INSTANCE for both network and GPS updates and
 * schedules a timeout that unregisters it. Each fix reaches onLocationChanged, becomes JSON with
 * ireason 0 and goes to dispatchToJs on the UI thread, and errors follow the same route with a
 * nonzero ireason.
 */
package com.alrivo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GpsLocator implements LocationListener {

    /**
     * INSTANCE is the listener given to every requestLocationUpdates and removeUpdates call, so
     * one removeUpdates stops both providers. It is built during class initialisation, and its
     * constructor reads NativeAPI.appActivity, so that activity must be set before GpsLocator is
     * first used.
     */
    static GpsLocator INSTANCE = new GpsLocator(null);
    public static LocationManager locationManager;
    private int gpsFlag = 0;
    private int networkFlag = 0;
    public String provider = "";
    /**
     * Holds the timeout scheduled by the latest requestUpdates. stopUpdates cancels it with
     * cancel(false), so a timeout that has already started still finishes.
     */
    static ScheduledFuture<?> pendingTimeout;
    /**
     * Minimum movement in metres between updates, passed to both providers.
     */
    static float minDistance = 10; // distance
    /**
     * Used only as the length of the update session before onTimeout. The update interval passed
     * to the providers is a fixed 1000 ms.
     */
    static int minTimeMillis = 5 * 60 * 1000;

    private static String TAG = "UtilGPS";
    /**
     * When false, dispatchToJs only logs the JavaScript and does not run it.
     */
    private static boolean jsEnabled = true;

    /**
     * The manager is taken from NativeAPI.appActivity, not from the activity argument. It is
     * fetched only while the static field is still null.
     */
    public GpsLocator(Activity activity) {
        // 获取地理位置管理器
        if (locationManager == null)
            locationManager = (LocationManager) NativeAPI.appActivity.getSystemService(Context.LOCATION_SERVICE);

        // 获取所有可用的位置提供器
        logProviders();
    }

    /**
     * Reason 0 marks success in reportLocation. Here it only prints a stack trace carrying sreason
     * and returns without telling JavaScript. Any other reason, such as the -1 used for refused
     * permission, is sent as {"ireason":-1,"sreason":...} on the UI thread.
     */
    static void reportError(final int reason, final String sreason) {
        if (reason == 0) {
            try {
                throw new Exception("no error:" + sreason);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("ireason", reason);
            result.put("sreason", sreason);
            NativeAPI.appActivity.runOnUiThread(
                    () -> postError(result)
            );
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The JSON is built on the calling thread and dispatched on the UI thread, for example
     * {"ireason":0,"longitude":...,"latitude":...,"accuracy":...}. Accuracy is the fix's estimated
     * error in metres.
     */
    static void reportLocation(final Location location) {
        try {
            JSONObject result = new JSONObject();
            result.put("ireason", 0);
            result.put("longitude", location.getLongitude());
            result.put("latitude", location.getLatitude());
            result.put("accuracy", location.getAccuracy());
            NativeAPI.appActivity.runOnUiThread(
                    () -> postLocation(result)
            );
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    static void dispatchToJs(final JSONObject result) {
        try {
            // The JSON text is wrapped in single quotes, so the JavaScript handler receives a
            // string, not an object.
            final String js = "bk.elravik.onLocation('" + result + "')";
            Log.i(TAG, js);
            if (jsEnabled)
                NativeAPI.eval(js);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The lint warning is suppressed because this is reached only after startLocation found a
     * permission or the grant callback reported one.
     */
    @SuppressLint("MissingPermission")
    static void startUpdatesIfGranted(boolean ok) {
        if (ok) {
            NativeAPI.appActivity.runOnUiThread(
                    () -> requestUpdates()
            );
        } else {
            reportError(-1, "permissions are not granted");
        }
    }

    /**
     * One granted entry is enough, since either fine or coarse location allows updates. An empty
     * grantResults leaves ok false, which leads to error -1. The decision is handed to the
     * executor, and the update request then moves to the UI thread.
     */
    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        boolean ok = false;
        for (int r = 0; r < grantResults.length; r++) {
            Log.i(TAG, permissions[r] + ":" + ok);
            if (grantResults[r] == PackageManager.PERMISSION_GRANTED) {
                ok = true;
            }
        }
        final boolean granted = ok;
        NativeAPI.executor.submit(() -> {
            postPermissionResult(granted);
        });
    }

    // 获取所有可用的位置提供器
    static void logProviders() {
        // getAllProviders lists every provider, including disabled ones, so this logs what exists,
        // not what is usable.
        List<String> providers = locationManager.getAllProviders();
        Log.i(TAG, "# of providers:" + providers.size());
        for (String s : providers) {
            Log.i(TAG, s);
        }
    }

    private static void postLocation(JSONObject result) {
        dispatchToJs(result);
    }

    private static void postPermissionResult(boolean ok) {
        startUpdatesIfGranted(ok);
    }

    public static void stopUpdates() {
        // Removing the single shared listener unregisters both providers. This also runs from
        // onTimeout on an executor thread.
        locationManager.removeUpdates(INSTANCE);
        if (pendingTimeout != null)
            pendingTimeout.cancel(false);
    }

    private static void postError(JSONObject result) {
        dispatchToJs(result);
    }

    public static void startLocation() {
        Context context = NativeAPI.appActivity;
        if (locationManager == null)
            locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
        // 获取所有可用的位置提供器
        logProviders();
        // The request is made only when neither fine nor coarse location is granted. Request code
        // 3 comes back with the user's answer.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED

        ) {
            String[] permissions = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            ActivityCompat.requestPermissions(NativeAPI.appActivity, permissions, 3);
        } else {
            NativeAPI.executor.submit(() -> {
                onPermissionGranted();
            });
        }
    }

    private static void requestUpdates() {
        // requestLocationUpdates delivers callbacks on the calling thread's Looper, which is why
        // callers route here through runOnUiThread. Fixes from both providers reach
        // onLocationChanged and are reported one after another.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, INSTANCE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, minDistance, INSTANCE);
        // Updates run for at most minTimeMillis (5 * 60 * 1000 = 300000 ms, five minutes), then
        // onTimeout removes them. A second call cancels the earlier timer before setting its own.
        if (pendingTimeout != null)
            pendingTimeout.cancel(false);
        pendingTimeout = NativeAPI.executor.schedule(() -> {
            onTimeout();
        }, minTimeMillis, TimeUnit.MILLISECONDS);
    }

    private static void onTimeout() {
        stopUpdates();
    }

    private static void onPermissionGranted() {
        startUpdatesIfGranted(true);
    }

    public int getStatus() {
        int status;
        // GPS off gives 0x01. GPS on gives 0x03 with network on, and 0x02 with it off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            status = 0x01;
        } else {
            status = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? 0x03 : 0x02;
        }
        return status;
    }

    /**
     * Any provider string other than the two constants yields 0.
     */
    public int getProviderFlag(String provider) {
        int flag = 0;
        if (LocationManager.GPS_PROVIDER == provider) {
            flag = gpsFlag;
        } else if (LocationManager.NETWORK_PROVIDER == provider) {
            flag = networkFlag;
        }
        return flag;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix from either provider is forwarded as it arrives, with no filtering by
        // accuracy.
        reportLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // 当位置提供器的状态发生变化时回调

    }

    @Override
    public void onProviderEnabled(String provider) {
        // 当位置提供器被启用时回调
        Log.i(TAG, "provider enabled:" + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // 当位置提供器被禁用时回调
        Log.i(TAG, "provider disabled:" + provider);
    }
}
