/*
 * Robolectric tests that feed activity transitions into the motion receiver through its
 * PendingIntent, then check the router's last activity, the config's moving flag, the stationary
 * region and the ActivityChangeEvents posted on EventBus. setUp resets shared state through
 * TestSupport, sets up WorkManager, fixes the simulated position and subscribes the test to the
 * default bus. Each test arranges config or service state, calls deliver, lets queued work finish
 * and asserts the result.
 */
package com.dorbefen.locationmanager.motion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.*;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.service.*;
import com.dorbefen.locationmanager.util.Util;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.*;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MotionActivityTest {
    private Application context;
    private TSConfig config;
    /**
     * Filled only by onActivityChange, so its size counts the change events posted during the
     * current test.
     */
    private final List<ActivityChangeEvent> changes = new ArrayList<>();

    @Before
    public void setUp() {
        context = TestSupport.reset();
        TestSupport.initWorkManager(context);
        config = TSConfig.getInstance(context);
        TestSupport.simulatePosition(() -> TestSupport.at(0, 5));
        // Must stay paired with the unregister in tearDown, or later test instances would share
        // the bus with stale subscribers.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() { EventBus.getDefault().unregister(this); }

    @Subscribe public void onActivityChange(ActivityChangeEvent event) { changes.add(event); }

    /** Delivers the transitions (ENTER, newest last) as Play services does, through the receiver's PendingIntent. */
    private void deliver(int... types) throws Exception {
        List<ActivityTransitionEvent> events = new ArrayList<>();
        // Each event gets a distinct timestamp, now + i, so the order of the arguments is kept and
        // the last type is the newest.
        long now = System.nanoTime();
        for (int i = 0; i < types.length; i++) events.add(new ActivityTransitionEvent(types[i], ActivityTransition.ACTIVITY_TRANSITION_ENTER, now + i));
        Intent fillIn = new Intent();
        // The result travels in the fill-in intent, which send merges into the receiver's
        // PendingIntent the way a real delivery would arrive.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(events), fillIn,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        MotionActivityReceiver.buildPendingIntent(context).send(context, 0, fillIn);
        TestSupport.drain();
    }

    @Test
    public void vehicleTransitionReachesTheReceiverAndStartsMoving() throws Exception {
        BackgroundGeolocation.getInstance(context).start();
        TestSupport.drain();
        assertFalse(config.getIsMoving());
        assertTrue(TSGeofenceManager.getInstance(context).isMonitoringStationaryRegion());

        // Two transitions arrive but one change event is expected below, for the newest one,
        // IN_VEHICLE.
        deliver(DetectedActivity.STILL, DetectedActivity.IN_VEHICLE);

        assertEquals(DetectedActivity.IN_VEHICLE, MotionEventRouter.lastActivity.get().getActivityType());
        assertEquals(1, changes.size());
        var wrapped = new com.dorbefen.locationmanager.kotlin.events.ActivityChangeEvent(changes.get(0));
        assertEquals("in_vehicle", wrapped.getActivity());
        assertEquals(100, wrapped.getConfidence());
        assertEquals(List.of("in_vehicle"), wrapped.getActivities());
        assertTrue(config.getIsMoving());
        assertFalse(TSGeofenceManager.getInstance(context).isMonitoringStationaryRegion());
    }

    @Test
    public void disabledDropsTheEventAfterDrainingARefusedLaunch() throws Exception {
        // startForegroundService throws here, as Android does when the app may not start a
        // foreground service from the background.
        Context refusing = new ContextWrapper(context) {
            @Override public ComponentName startForegroundService(Intent service) { throw new IllegalStateException("app is in background"); }
        };
        // The refused launch returns false and nothing reaches the real context yet.
        assertFalse(AbstractService.launchForeground(refusing, TrackingService.class));
        assertNull(shadowOf(context).getNextStartedService());

        deliver(DetectedActivity.IN_VEHICLE);

        // Tracking was never enabled in this test, so the router drops the event without recording
        // it.
        assertNull(MotionEventRouter.lastActivity.get());
        assertTrue(changes.isEmpty());
        assertFalse(config.getIsMoving());
        // The delivery drained the remembered failed launch and started TrackingService on the
        // real context, and the explicit drain after it finds nothing left.
        assertEquals(TrackingService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        AbstractService.drainFailedLaunches(context, "again");
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void stillWhileMovingStopsAfterStopTimeoutUnlessMovingAgain() throws Exception {
        // A stop timeout of 2 minutes is 120 s: the check after 119 s still sees moving, and one
        // more second stops it.
        config.apply(new GeoEditor(config.geo()).setStopTimeout(2));
        config.setEnabled(true);
        config.setIsMoving(true);

        deliver(DetectedActivity.STILL);
        // STILL while moving only arms a pending stop, and the WALKING that follows clears it, so
        // three idle minutes later the device is still moving.
        assertTrue(MotionEventRouter.isMotionTransitionPending(context));
        deliver(DetectedActivity.WALKING);
        assertFalse(MotionEventRouter.isMotionTransitionPending(context));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(config.getIsMoving());

        deliver(DetectedActivity.STILL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(config.getIsMoving());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.drain();
        assertFalse(config.getIsMoving());
        assertFalse(MotionEventRouter.isMotionTransitionPending(context));
        // Stopping leaves the device stationary, so the stationary region is monitored again.
        assertTrue(TSGeofenceManager.getInstance(context).isMonitoringStationaryRegion());

        deliver(DetectedActivity.WALKING);
        deliver(DetectedActivity.STILL);
        // A start after WALKING and then STILL must leave no stop transition pending.
        BackgroundGeolocation.getInstance(context).start();
        TestSupport.drain();
        assertFalse(MotionEventRouter.isMotionTransitionPending(context));
    }

    @Test
    public void deniedTriggerActivityKeepsThePace() throws Exception {
        // Only in_vehicle is allowed to trigger motion, set through the generic put on an
        // anonymous group editor.
        config.apply(new AbstractGroupEditor<ActivityState>("activity", config.activity()) { }.put("triggerActivities", "in_vehicle"));
        config.setEnabled(true);

        deliver(DetectedActivity.WALKING);
        // WALKING is not in triggerActivities, so it is marked denied and motion does not start.
        assertTrue(MotionEventRouter.isTriggerActivityDenied(context));
        assertFalse(config.getIsMoving());
        // With location tracking mode off, even the allowed in_vehicle does not switch to moving.
        config.setLocationTrackingMode(false);
        deliver(DetectedActivity.IN_VEHICLE);
        assertFalse(config.getIsMoving());

        StringBuilder names = new StringBuilder();
        // Types 0 to RUNNING (8) are named in order, and both 4 and 6 map to "unknown".
        for (int type = 0; type <= DetectedActivity.RUNNING; type++) names.append(Util.getActivityName(type)).append(',');
        assertEquals("in_vehicle,on_bicycle,on_foot,still,unknown,tilting,unknown,walking,running,", names.toString());
    }
}
