package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import androidx.work.*;
import androidx.work.testing.*;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.geofence.*;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.internal.*;
import com.dorbefen.locationmanager.location.*;
import com.dorbefen.locationmanager.motion.MotionEventRouter;
import com.dorbefen.locationmanager.workers.*;
import com.google.android.gms.location.*;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/** Shared test setup: a fresh library per test, and waiting for its threads. */
public final class TestSupport {
    private TestSupport() {}

    private static final AtomicLong elapsedNanos = new AtomicLong();

    /** Forgets every singleton and seam of the previous test; returns the test's application. */
    public static Application reset() {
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

    /** A fix taken now, with its own elapsed-realtime stamp (the job ends on a repeated stamp). */
    public static Location location(double lat, double lng, float accuracy) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(elapsedNanos.incrementAndGet());
        return l;
    }

    /** A fix metersNorth of the test anchor (45, -73). */
    public static Location at(double metersNorth, float accuracy) {
        return location(45.0 + metersNorth / 111_132d, -73.0, accuracy);
    }

    /** Records the stationary region's registrations instead of the Geofencing API. */
    public static final class GeofenceRecorder implements StationaryGeofenceMonitor.GeofenceClient {
        public final List<GeofencingRequest> added = new CopyOnWriteArrayList<>();
        public PendingIntent pendingIntent;
        public int removed;
        @Override public void remove(PendingIntent intent) { removed++; }
        @Override public void add(GeofencingRequest request, PendingIntent intent) { added.add(request); pendingIntent = intent; }
    }

    public static GeofenceRecorder recordGeofences() {
        GeofenceRecorder recorder = new GeofenceRecorder();
        StationaryGeofenceMonitor.clientOverride = recorder;
        return recorder;
    }

    /** LocationRequestJob's fetches answer with a fresh copy of the device's current position. */
    public static void simulatePosition(Supplier<Location> device) {
        LocationRequestJob.sFetcherForTest = (context, request, token) -> {
            Location fix = new Location(device.get());
            fix.setElapsedRealtimeNanos(elapsedNanos.incrementAndGet());
            return Tasks.forResult(fix);
        };
    }

    /** Records the exit verifier's probes instead of running them. */
    public static List<TSCurrentPositionRequest> recordProbes() {
        List<TSCurrentPositionRequest> probes = new CopyOnWriteArrayList<>();
        StationaryExitVerifier.probeRequester = (context, request) -> probes.add(request);
        return probes;
    }

    /** The motion activity last reported is STILL. */
    public static void lastActivityStill() {
        MotionEventRouter.lastActivity.set(new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1L));
    }

    /** The stationary region's EXIT at trigger, as the geofence receiver hands it on. */
    public static void exit(Context context, Location trigger) throws Exception {
        GeofenceManagerStationaryExitStrategy.handleExit(context, trigger, null, "");
        drain();
    }

    public static List<WorkInfo> work(Context context, String uniqueName) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get();
    }

    public static WorkInfo.State state(Context context, String uniqueName) throws Exception {
        return work(context, uniqueName).get(0).getState();
    }
}
