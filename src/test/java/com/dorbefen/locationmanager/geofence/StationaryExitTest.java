/*
 * Drives the stationary geofence flow of TSGeofenceManager under Robolectric: arming the
 * stationary region, judging exit transitions, probing with fresh fixes, and starting or refusing
 * tracking. setUp resets state, initialises WorkManager, records the geofences added and removed,
 * supplies the device field through simulatePosition, and registers for motion-change and location
 * events. Tests fire exits through TestSupport.exit or a real PendingIntent carrying geofence
 * extras, then drain pending work. They assert on config flags, stored records, the watchdog job
 * state and started services.
 */
package com.dorbefen.locationmanager.geofence;

import static com.dorbefen.locationmanager.TestSupport.at;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.*;

import androidx.work.WorkInfo;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.*;
import com.dorbefen.locationmanager.event.*;
import com.dorbefen.locationmanager.internal.LocationStore;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.workers.StationaryWatchdogJob;
import com.google.android.gms.location.Geofence;

import org.greenrobot.eventbus.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StationaryExitTest {
    private Application app;
    private TSConfig config;
    private TSGeofenceManager manager;
    private TestSupport.GeofenceRecorder geofences;
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Tests reassign this before an exit; the supplier given to simulatePosition reads it on each
     * call, so it returns the new value.
     */
    private Location device = at(0, 10);

    @Before
    public void setUp() {
        app = TestSupport.reset();
        TestSupport.initWorkManager(app);
        config = TSConfig.getInstance(app);
        manager = TSGeofenceManager.getInstance(app);
        geofences = TestSupport.recordGeofences();
        TestSupport.simulatePosition(() -> device);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() { EventBus.getDefault().unregister(this); }

    @Subscribe public void onMotionChange(MotionChangeEvent event) { events.add(event); }
    @Subscribe public void onLocationUpdate(LocationUpdate event) { events.add(event); }

    @Test
    public void startArmsTheStationaryRegionAndItsExitStartsTracking() throws Exception {
        // Radius 0 is configured, yet the armed fence still has radius 150, as asserted below.
        config.apply(new GeoEditor(config.geo()).setStationaryRadius(0));
        config.apply(new NotificationEditor(config.notification()).setTitle("Tracking you"));
        BackgroundGeolocation.getInstance(app).start();
        TestSupport.drain();

        // After start the plugin is enabled, in location tracking mode and not moving, with
        // exactly one motionchange:false record and one motion-change event.
        assertTrue(config.getEnabled() && config.isLocationTrackingMode() && !config.getIsMoving());
        assertEquals(List.of("motionchange:false"), stored());
        assertEquals(1, count(MotionChangeEvent.class));
        Geofence fence = geofences.added.get(0).getGeofences().get(0);
        assertEquals(150f, fence.getRadius(), 0f);
        assertEquals(device.getLatitude(), fence.getLatitude(), 1e-9);
        // Arming the region also enqueues the stationary watchdog job, which the exit later
        // cancels.
        assertEquals(WorkInfo.State.ENQUEUED, watchdog());

        // The fence is marshalled into a parcel so the intent carries a geofence list of byte
        // arrays, together with the transition and triggering-location extras that GeofencingEvent
        // reads.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        geofences.pendingIntent.send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at(1000, 10))
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(List.of(parcel.marshall()))));
        TestSupport.drain();

        // The exit yields one location update and a second motion change, stores
        // motionchange:true, clears the stationary location and cancels the watchdog.
        assertEquals(1, count(LocationUpdate.class));
        assertEquals(2, count(MotionChangeEvent.class));
        assertEquals(List.of("motionchange:false", "motionchange:true"), stored());
        assertTrue(config.getIsMoving());
        assertNull(manager.getStationaryLocation());
        assertEquals(WorkInfo.State.CANCELLED, watchdog());
        // Tracking is started as a service; building that service from the same intent shows the
        // configured title in its foreground notification.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        TrackingService service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1).get();
        TestSupport.drain();
        assertEquals("Tracking you", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        // Empties the stopped-service queue, so the check below sees only the stop caused by
        // stop().
        while (shadowOf(app).getNextStoppedService() != null) { }
        int removals = geofences.removed;
        // stop() disables the plugin, removes geofences once more and stops TrackingService.
        BackgroundGeolocation.getInstance(app).stop();
        assertFalse(config.getEnabled());
        assertEquals(removals + 1, geofences.removed);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void guardJudgesDistanceAgainstRadiusAndAccuracy() {
        // With the default radius, at(100, 10) is judged spurious with acceptable accuracy,
        // at(400, 300) spurious with poor accuracy, and at(200, 10) a real exit.
        var inside = verdict(at(100, 10));
        assertTrue(inside.spurious && !inside.poorAccuracy);
        var poor = verdict(at(400, 300));
        assertTrue(poor.spurious && poor.poorAccuracy);
        assertFalse(verdict(at(200, 10)).spurious);

        // A radius of 300 makes at(200, 10) spurious; outside tracking mode even at(450, 10) is
        // spurious, and at(1000, 600) is poor while at(1000, 400) is not.
        config.apply(new GeoEditor(config.geo()).setStationaryRadius(300));
        assertTrue(verdict(at(200, 10)).spurious);
        config.setLocationTrackingMode(false);
        assertTrue(verdict(at(450, 10)).spurious);
        assertTrue(verdict(at(1000, 600)).poorAccuracy);
        assertFalse(verdict(at(1000, 400)).poorAccuracy);
    }

    @Test
    public void exitsThatMayStillBeInsideKeepTheRegion() throws Exception {
        List<TSCurrentPositionRequest> probes = TestSupport.recordProbes();
        long[] now = {0};
        // Each clock read moves time on by a full backoff, so probe spacing does not hold back the
        // second probe.
        StationaryExitVerifier.clock = () -> now[0] += StationaryExitVerifier.PROBE_BACKOFF_MS;
        config.setEnabled(true);
        manager.startMonitoringStationaryRegion(at(0, 10));

        // An exit judged spurious re-arms the region at once, which adds a second geofence
        // request.
        exit(at(100, 10));
        assertEquals(2, geofences.added.size());
        // A poor-accuracy trigger and a missing trigger each start a probe instead of re-arming.
        exit(at(300, 400));
        exit(null);
        assertEquals(2, probes.size());
        assertEquals(2, geofences.added.size());
        // Outside tracking mode the same kinds of exit re-arm directly and start no probe.
        config.setLocationTrackingMode(false);
        exit(null);
        exit(at(300, 600));
        assertEquals(4, geofences.added.size());
        assertEquals(2, probes.size());

        // Once the plugin is disabled, even a far exit only drops the stationary location: nothing
        // is re-armed and no event is posted.
        config.setEnabled(false);
        exit(at(5000, 10));
        assertNull(manager.getStationaryLocation());
        assertEquals(4, geofences.added.size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void exitWithoutTrackingReAnchorsTheRegion() throws Exception {
        // startGeofences arms a region of radius 500; its exit posts a motion change but stays
        // stationary, re-anchoring on the trigger location itself.
        BackgroundGeolocation.getInstance(app).startGeofences();
        TestSupport.drain();
        assertEquals(500f, geofences.added.get(0).getGeofences().get(0).getRadius(), 0f);
        Location trigger = at(2000, 10);
        exit(trigger);
        assertEquals(2, count(MotionChangeEvent.class));
        assertFalse(config.getIsMoving());
        assertSame(trigger, manager.getStationaryLocation());

        // With the high-accuracy geofence mode on, the next exit switches to moving.
        config.apply(new GeoEditor(config.geo()).setGeofenceModeHighAccuracy(true));
        exit(at(5000, 10));
        assertTrue(config.getIsMoving());
    }

    @Test
    public void exitDeniedByTheMotionActivityReAnchorsWhereTheDeviceIs() throws Exception {
        // With the last activity still, the exit is refused and the region re-anchors at the
        // device position set just before it.
        TestSupport.lastActivityStill();
        BackgroundGeolocation.getInstance(app).start();
        TestSupport.drain();
        device = at(3000, 10);
        exit(device);
        assertFalse(config.getIsMoving());
        assertEquals(device.getLatitude(), manager.getStationaryLocation().getLatitude(), 1e-9);
    }

    @Test
    public void proxyGivesTheTestApiOrWrapsTheRealClient() throws Exception {
        // Outside tests, get() wraps the real client; both calls report a failure through the
        // failure callback, which is polled for up to five seconds.
        manager.startMonitoringStationaryRegion(at(0, 10));
        GeofencingClientProxy.Api real = GeofencingClientProxy.get(app);
        List<Exception> failures = new CopyOnWriteArrayList<>();
        real.addGeofences(geofences.added.get(0), geofences.pendingIntent, Runnable::run, null, failures::add);
        real.removeGeofences(List.of(StationaryGeofenceMonitor.STATIONARY_GEOFENCE_ID), Runnable::run, null, failures::add);
        for (int i = 0; i < 100 && failures.size() < 2; i++) Thread.sleep(50);
        assertEquals(2, failures.size());
        // Once sApiForTest is set, get() returns that instance as it is.
        GeofencingClientProxy.sApiForTest = real;
        assertSame(real, GeofencingClientProxy.get(app));
    }

    /**
     * Judges the trigger against a fixed anchor at(0, 10) using the current config.
     */
    private StationaryExitGuard.Verdict verdict(Location trigger) { return StationaryExitGuard.evaluate(config, at(0, 10), trigger); }

    private void exit(Location trigger) throws Exception { TestSupport.exit(app, trigger); }

    private WorkInfo.State watchdog() throws Exception { return TestSupport.state(app, StationaryWatchdogJob.UNIQUE_NAME); }

    /**
     * Renders each stored record as an event:isMoving string.
     */
    private List<String> stored() throws Exception {
        List<String> records = new ArrayList<>();
        for (JSONObject json : LocationStore.getInstance(app).read(0).values()) records.add(json.getString("event") + ":" + json.getBoolean("isMoving"));
        return records;
    }

    private int count(Class<?> type) { return (int) events.stream().filter(type::isInstance).count(); }
}
