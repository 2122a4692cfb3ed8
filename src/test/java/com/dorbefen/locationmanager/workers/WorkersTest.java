/*
 * Robolectric tests for the stationary watchdog and the single-location job, run under
 * WorkManager's test setup. setUp resets shared state and records every geofencing request in
 * added. The watchdog tests arm a stationary region at anchor and inject a last known fix 1 km
 * away. They then run the job through the WorkManager test driver or runOnce and check when it
 * cancels itself, re-registers the stationary geofence or switches to moving. The static hooks
 * sLastKnownForTest, sSchedulerForTest and MotionEventRouter.stopTimer are set by the tests that
 * need them.
 */
package com.dorbefen.locationmanager.workers;

import static com.dorbefen.locationmanager.TestSupport.at;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.work.*;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.geofence.*;
import com.dorbefen.locationmanager.motion.MotionEventRouter;
import com.google.android.gms.location.GeofencingRequest;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private Context context;
    private TSConfig config;
    private TSGeofenceManager manager;
    private List<GeofencingRequest> added;
    /**
     * The subscriber may run on a worker thread while the test thread polls this list, hence a
     * thread-safe list.
     */
    private final List<SingleLocationResult> results = new CopyOnWriteArrayList<>();
    private final Location anchor = at(0, 10);

    @Before
    public void setUp() {
        context = TestSupport.reset();
        TestSupport.initWorkManager(context);
        config = TSConfig.getInstance(context);
        manager = TSGeofenceManager.getInstance(context);
        added = TestSupport.recordGeofences().added;
    }

    /**
     * Runs after every test, though only the single-location test registers.
     */
    @After
    public void tearDown() { EventBus.getDefault().unregister(this); }

    @Subscribe public void onSingleLocation(SingleLocationResult result) { results.add(result); }

    private List<WorkInfo> watchdogWork() throws Exception { return TestSupport.work(context, StationaryWatchdogJob.UNIQUE_NAME); }

    /** The last known fix comes one minute after the anchor, 1 km north of it. */
    private void lastKnownOutsideTheAnchor() {
        Location fix = at(1000, 10);
        // One minute newer than the anchor, so the fix counts as later than the stationary
        // position.
        fix.setTime(anchor.getTime() + 60_000);
        StationaryWatchdogJob.sLastKnownForTest = c -> fix;
    }

    private void runWatchdog() { StationaryWatchdogJob.runOnce(context); }

    @Test
    public void watchdogScheduledWhileStationaryCatchesMissedExitUnderWorkManager() throws Exception {
        // Scheduling while tracking is disabled, and again with location tracking mode off, must
        // enqueue no watchdog work.
        StationaryWatchdogJob.schedule(context);
        config.setEnabled(true);
        config.setLocationTrackingMode(false);
        StationaryWatchdogJob.schedule(context);
        assertTrue(watchdogWork().isEmpty());

        config.setLocationTrackingMode(true);
        manager.startMonitoringStationaryRegion(anchor);
        // With tracking mode on and the stationary region monitored, scheduling enqueues periodic
        // work.
        StationaryWatchdogJob.schedule(context);
        List<WorkInfo> work = watchdogWork();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        lastKnownOutsideTheAnchor();
        // Meeting the period delay runs the worker once: the outside fix switches to moving, ends
        // stationary monitoring and cancels the job.
        WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(work.get(0).getId());
        TestSupport.drain();

        assertTrue(config.getIsMoving());
        assertFalse(manager.isMonitoringStationaryRegion());
        assertEquals(WorkInfo.State.CANCELLED, watchdogWork().get(0).getState());
    }

    @Test
    public void runOnceBailsOutAndCancelsWhenTheRegionIsNoLongerRelevant() {
        int[] cancels = {0};
        // Counts cancel calls instead of touching WorkManager.
        StationaryWatchdogJob.sSchedulerForTest = new StationaryWatchdogJob.Scheduler() {
            @Override public void schedule(Context c) { }
            @Override public void cancel(Context c) { cancels[0]++; }
        };
        manager.stationaryMonitor.arm(anchor);
        lastKnownOutsideTheAnchor();

        // Each of the four runs bails out for a different reason: tracking disabled, tracking mode
        // off, already moving, region disarmed. That gives 4 cancels, no switch to moving and only
        // the one request added by arm.
        runWatchdog();
        config.setEnabled(true);
        config.setLocationTrackingMode(false);
        runWatchdog();
        config.setLocationTrackingMode(true);
        config.setIsMoving(true);
        runWatchdog();
        config.setIsMoving(false);
        manager.stationaryMonitor.disarm();
        runWatchdog();

        assertEquals(4, cancels[0]);
        assertFalse(config.getIsMoving());
        assertEquals(1, added.size());
    }

    @Test
    public void pendingMotionTransitionHoldsThePaceAndEverySecondRunReRegisters() {
        config.setEnabled(true);
        manager.stationaryMonitor.arm(anchor);
        lastKnownOutsideTheAnchor();
        added.clear();
        // A non-null stopTimer makes a motion transition count as pending, so the watchdog does
        // not start moving.
        MotionEventRouter.stopTimer = () -> { };

        // Of three runs, only the second re-registers the stationary geofence, so added grows from
        // 0 to 1.
        runWatchdog();
        assertTrue(added.isEmpty());
        runWatchdog();
        assertEquals(StationaryGeofenceMonitor.STATIONARY_GEOFENCE_ID, added.get(0).getGeofences().get(0).getRequestId());
        runWatchdog();
        assertEquals(1, added.size());
        assertFalse(config.getIsMoving());

        MotionEventRouter.stopTimer = null;
        // With the pending transition cleared, the outside fix finally switches to moving.
        runWatchdog();
        assertTrue(config.getIsMoving());
    }

    @Test
    public void singleLocationJobEndsInOneResultUnderWorkManager() throws Exception {
        EventBus.getDefault().register(this);
        // Action 7 also names the unique work "single-location:7" checked at the end, and the
        // extra "tag" must come back in the result's input.
        SingleLocationJob.enqueue(context, 7, new Data.Builder().putString("tag", "x").build());
        // Polls the main looper in 20 ms steps for up to 10 s, because the result may be posted
        // from another thread.
        for (long deadline = System.currentTimeMillis() + 10_000; results.isEmpty() && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestSupport.drain();

        assertEquals(1, results.size());
        SingleLocationResult result = results.get(0);
        assertEquals(7, result.action);
        // The job still ends in exactly one result, with no location.
        assertNull(result.location);
        assertEquals(7, result.input.getInt(SingleLocationJob.KEY_ACTION, 0));
        assertEquals("x", result.input.getString("tag"));
        assertEquals(WorkInfo.State.SUCCEEDED, TestSupport.state(context, "single-location:7"));
    }
}
