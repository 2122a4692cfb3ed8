package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.geofence.GeofencingClientProxy;
import com.dorbefen.locationmanager.geofence.StationaryExitVerifier;
import com.dorbefen.locationmanager.geofence.StationaryGeofenceMonitor;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.internal.LocationStore;
import com.dorbefen.locationmanager.internal.UploadManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.motion.MotionEventRouter;
import com.dorbefen.locationmanager.workers.LocationRequestJob;
import com.dorbefen.locationmanager.workers.StationaryWatchdogJob;

/** Shared test setup: a fresh library per test, and waiting for its threads. */
public final class TestSupport {
    private TestSupport() {}

    /** Forgets every singleton and seam of the previous test; returns the test's application. */
    public static Context reset() {
        BackgroundGeolocation.instance = null;
        TSConfig.instance = null;
        DataStore.instance = null;
        if (LocationStore.instance != null) LocationStore.instance.close();
        LocationStore.instance = null;
        HttpService.instance = null;
        TSLocationManager.instance = null;
        TSGeofenceManager.instance = null;
        MotionEventRouter.lastActivity.set(null);
        MotionEventRouter.stopTimer = null;
        UploadManager.persistTarget = "eventbus";
        StationaryGeofenceMonitor.clientOverride = null;
        GeofencingClientProxy.sApiForTest = null;
        LocationRequestJob.sFetcherForTest = null;
        StationaryWatchdogJob.sLastKnownForTest = null;
        StationaryWatchdogJob.sSchedulerForTest = null;
        StationaryExitVerifier.probeRequester = null;
        StationaryExitVerifier.clock = System::currentTimeMillis;
        return RuntimeEnvironment.getApplication();
    }

    /** WorkManager of work-testing, running work synchronously. */
    public static void initWorkManager(Context context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Waits until the library's thread pool and the main looper have nothing left to run. */
    public static void drain() throws Exception {
        for (int i = 0; i < 20; i++) {
            BackgroundGeolocation.getThreadPool().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Location location(double lat, double lng, float accuracy) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(System.nanoTime());
        return l;
    }
}
