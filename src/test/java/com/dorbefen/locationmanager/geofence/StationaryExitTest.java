package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.GeoEditor;
import com.dorbefen.locationmanager.config.edit.NotificationEditor;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.internal.LocationStore;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.motion.MotionEventRouter;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.workers.LocationRequestJob;
import com.dorbefen.locationmanager.workers.StationaryWatchdogJob;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Tasks;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StationaryExitTest {
    private Application app;
    private TSConfig config;
    private TSGeofenceManager manager;
    private final List<GeofencingRequest> added = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<TSCurrentPositionRequest> probes = new CopyOnWriteArrayList<>();
    private PendingIntent pendingIntent;
    private int removed;
    private Location device;
    private long nanos = 1;

    @Before
    public void setUp() {
        app = (Application) TestSupport.reset();
        TestSupport.initWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        config = TSConfig.getInstance(app);
        manager = TSGeofenceManager.getInstance(app);
        device = at(0, 10);
        StationaryGeofenceMonitor.clientOverride = new StationaryGeofenceMonitor.GeofenceClient() {
            @Override public void remove(PendingIntent intent) { removed++; }
            @Override public void add(GeofencingRequest request, PendingIntent intent) { added.add(request); pendingIntent = intent; }
        };
        LocationRequestJob.sFetcherForTest = (context, request, token) -> {
            Location fix = new Location(device);
            fix.setElapsedRealtimeNanos(nanos++);
            return Tasks.forResult(fix);
        };
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe public void onMotionChange(MotionChangeEvent event) { events.add(event); }
    @Subscribe public void onLocationUpdate(LocationUpdate event) { events.add(event); }

    @Test
    public void startArmsTheStationaryRegionAndItsExitStartsTracking() throws Exception {
        config.apply(new GeoEditor(config.geo()).setStationaryRadius(0));
        config.apply(new NotificationEditor(config.notification()).setTitle("Tracking you"));
        BackgroundGeolocation.getInstance(app).start();
        TestSupport.drain();

        assertTrue(config.getEnabled() && config.isLocationTrackingMode() && !config.getIsMoving());
        assertEquals(1, LocationStore.getInstance(app).count());
        assertEquals(1, count(MotionChangeEvent.class));
        Geofence fence = added.get(0).getGeofences().get(0);
        assertEquals(150f, fence.getRadius(), 0f);
        assertEquals(device.getLatitude(), fence.getLatitude(), 1e-9);
        assertEquals(WorkInfo.State.ENQUEUED, watchdog());

        Intent exit = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at(1000, 10));
        pendingIntent.send(app, 0, exit);
        TestSupport.drain();

        assertEquals(1, count(LocationUpdate.class));
        assertTrue(config.getIsMoving());
        assertEquals(2, count(MotionChangeEvent.class));
        assertEquals(2, LocationStore.getInstance(app).count());
        assertNull(manager.getStationaryLocation());
        assertEquals(WorkInfo.State.CANCELLED, watchdog());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
        TestSupport.drain();
        assertEquals("Tracking you", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());

        while (shadowOf(app).getNextStoppedService() != null) { }
        int removals = removed;
        BackgroundGeolocation.getInstance(app).stop();
        assertFalse(config.getEnabled());
        assertEquals(removals + 1, removed);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void guardJudgesDistanceAgainstRadiusAndAccuracy() {
        Location anchor = at(0, 10);
        StationaryExitGuard.Verdict inside = StationaryExitGuard.evaluate(config, anchor, at(100, 10));
        assertTrue(inside.spurious && !inside.poorAccuracy);
        assertEquals(150f, inside.radius, 0f);
        StationaryExitGuard.Verdict poor = StationaryExitGuard.evaluate(config, anchor, at(400, 300));
        assertTrue(poor.spurious && poor.poorAccuracy);
        assertFalse(StationaryExitGuard.evaluate(config, anchor, at(200, 10)).spurious);
        assertSame(StationaryExitGuard.emptyVerdict, StationaryExitGuard.evaluate(config, anchor, null));

        config.apply(new GeoEditor(config.geo()).setStationaryRadius(300));
        assertTrue(StationaryExitGuard.evaluate(config, anchor, at(200, 10)).spurious);
        config.setLocationTrackingMode(false);
        StationaryExitGuard.Verdict geofences = StationaryExitGuard.evaluate(config, anchor, at(450, 10));
        assertEquals(500f, geofences.radius, 0f);
        assertTrue(geofences.spurious);
        assertTrue(StationaryExitGuard.evaluate(config, anchor, at(1000, 600)).poorAccuracy);
        assertFalse(StationaryExitGuard.evaluate(config, anchor, at(1000, 400)).poorAccuracy);
    }

    @Test
    public void exitsThatMayStillBeInsideKeepTheRegion() {
        StationaryExitVerifier.probeRequester = (context, request) -> probes.add(request);
        Location anchor = at(0, 10);
        config.setEnabled(true);
        manager.startMonitoringStationaryRegion(anchor);

        exit(at(100, 10));
        assertEquals(2, added.size());
        assertSame(anchor, manager.getStationaryLocation());
        exit(at(300, 400));
        exit(null);
        assertEquals(2, probes.size());
        assertEquals(2, added.size());
        config.setLocationTrackingMode(false);
        exit(null);
        assertEquals(3, added.size());
        assertEquals(2, probes.size());

        config.setEnabled(false);
        exit(at(5000, 10));
        assertNull(manager.getStationaryLocation());
        assertEquals(3, added.size());
        assertTrue(events.isEmpty());
        assertFalse(config.getIsMoving());
    }

    @Test
    public void exitWithoutTrackingReAnchorsTheRegion() throws Exception {
        BackgroundGeolocation.getInstance(app).startGeofences();
        TestSupport.drain();
        assertEquals(1, added.size());
        Location trigger = at(2000, 10);
        exit(trigger);
        assertEquals(2, count(MotionChangeEvent.class));
        assertFalse(config.getIsMoving());
        assertSame(trigger, manager.getStationaryLocation());

        config.apply(new GeoEditor(config.geo()).setGeofenceModeHighAccuracy(true));
        exit(at(5000, 10));
        assertTrue(config.getIsMoving());
    }

    @Test
    public void exitDeniedByTheMotionActivityReAnchorsWhereTheDeviceIs() throws Exception {
        MotionEventRouter.lastActivity.set(new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1L));
        BackgroundGeolocation.getInstance(app).start();
        TestSupport.drain();
        device = at(3000, 10);
        exit(at(3000, 10));
        assertFalse(config.getIsMoving());
        assertEquals(device.getLatitude(), manager.getStationaryLocation().getLatitude(), 1e-9);
        assertEquals(2, added.size());
    }

    @Test
    public void proxyUsesTheTestApiAndAttachesOnlyGivenListeners() {
        GeofencingClientProxy.Api api = GeofencingClientProxy.get(app);
        GeofencingClientProxy.sApiForTest = api;
        assertSame(api, GeofencingClientProxy.get(app));
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        GeofencingClientProxy.addListeners(Tasks.<Void>forResult(null), Runnable::run, outcomes::add, null);
        GeofencingClientProxy.addListeners(Tasks.<Void>forException(new IllegalStateException()), Runnable::run, null, outcomes::add);
        assertEquals(2, outcomes.size());
        assertTrue(outcomes.get(1) instanceof IllegalStateException);
    }

    private void exit(Location trigger) {
        GeofenceManagerStationaryExitStrategy.handleExit(app, trigger, null, "test: ");
        try { TestSupport.drain(); } catch (Exception e) { throw new AssertionError(e); }
    }

    private WorkInfo.State watchdog() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(StationaryWatchdogJob.UNIQUE_NAME).get().get(0).getState();
    }

    private int count(Class<?> type) {
        int n = 0;
        for (Object e : events) if (type.isInstance(e)) n++;
        return n;
    }

    private static Location at(double metersNorth, float accuracy) {
        return TestSupport.location(45.0 + metersNorth / 111_132d, -73.0, accuracy);
    }
}
