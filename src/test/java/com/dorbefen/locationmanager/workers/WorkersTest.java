package com.dorbefen.locationmanager.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.geofence.StationaryGeofenceMonitor;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.motion.MotionEventRouter;
import com.google.android.gms.location.GeofencingRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private Context context;
    private TSConfig config;
    private final List<GeofencingRequest> added = new ArrayList<>();
    private final List<SingleLocationResult> results = new CopyOnWriteArrayList<>();
    private int cancels;

    @Before
    public void setUp() {
        context = TestSupport.reset();
        TestSupport.initWorkManager(context);
        config = TSConfig.getInstance(context);
        StationaryGeofenceMonitor.clientOverride = new StationaryGeofenceMonitor.GeofenceClient() {
            @Override public void remove(PendingIntent pendingIntent) { }
            @Override public void add(GeofencingRequest request, PendingIntent pendingIntent) { added.add(request); }
        };
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSingleLocation(SingleLocationResult result) {
        results.add(result);
    }

    private List<WorkInfo> watchdogWork() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(StationaryWatchdogJob.UNIQUE_NAME).get();
    }

    /** A fix one minute after the anchor, about 1.1 km north of it. */
    private static Location outside(Location anchor) {
        Location fix = TestSupport.location(anchor.getLatitude() + 0.01, anchor.getLongitude(), 10);
        fix.setTime(anchor.getTime() + 60_000);
        return fix;
    }

    private Location armStationary() {
        Location anchor = TestSupport.location(45.0, -73.0, 10);
        TSGeofenceManager.getInstance(context).stationaryMonitor.arm(anchor);
        return anchor;
    }

    @Test
    public void watchdogScheduledWhileStationaryCatchesMissedExitUnderWorkManager() throws Exception {
        StationaryWatchdogJob.schedule(context);
        config.setEnabled(true);
        config.setLocationTrackingMode(false);
        StationaryWatchdogJob.schedule(context);
        assertTrue(watchdogWork().isEmpty());

        config.setLocationTrackingMode(true);
        Location anchor = TestSupport.location(45.0, -73.0, 10);
        TSGeofenceManager.getInstance(context).startMonitoringStationaryRegion(anchor);
        StationaryWatchdogJob.schedule(context);
        List<WorkInfo> work = watchdogWork();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        StationaryWatchdogJob.sLastKnownForTest = c -> outside(anchor);
        WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(work.get(0).getId());
        TestSupport.drain();

        assertTrue(config.getIsMoving());
        assertFalse(TSGeofenceManager.getInstance(context).isMonitoringStationaryRegion());
        assertEquals(WorkInfo.State.CANCELLED, watchdogWork().get(0).getState());
    }

    @Test
    public void runOnceBailsOutAndCancelsWhenTheRegionIsNoLongerRelevant() {
        StationaryWatchdogJob.sSchedulerForTest = new StationaryWatchdogJob.Scheduler() {
            @Override public void schedule(Context c) { }
            @Override public void cancel(Context c) { cancels++; }
        };
        Location anchor = armStationary();
        StationaryWatchdogJob.sLastKnownForTest = c -> outside(anchor);

        assertEquals(Result.success(), StationaryWatchdogJob.runOnce(context));
        config.setEnabled(true);
        config.setLocationTrackingMode(false);
        assertEquals(Result.success(), StationaryWatchdogJob.runOnce(context));
        config.setLocationTrackingMode(true);
        config.setIsMoving(true);
        assertEquals(Result.success(), StationaryWatchdogJob.runOnce(context));
        config.setIsMoving(false);
        TSGeofenceManager.getInstance(context).stationaryMonitor.disarm();
        assertEquals(Result.success(), StationaryWatchdogJob.runOnce(context));

        assertEquals(4, cancels);
        assertFalse(config.getIsMoving());
        assertEquals(1, added.size());
    }

    @Test
    public void pendingMotionTransitionHoldsThePaceAndEverySecondRunReRegisters() {
        config.setEnabled(true);
        Location anchor = armStationary();
        added.clear();
        StationaryWatchdogJob.sLastKnownForTest = c -> outside(anchor);
        MotionEventRouter.stopTimer = () -> { };

        StationaryWatchdogJob.runOnce(context);
        assertTrue(added.isEmpty());
        StationaryWatchdogJob.runOnce(context);
        assertEquals(1, added.size());
        assertEquals(StationaryGeofenceMonitor.STATIONARY_GEOFENCE_ID,
                added.get(0).getGeofences().get(0).getRequestId());
        StationaryWatchdogJob.runOnce(context);
        assertEquals(1, added.size());
        assertFalse(config.getIsMoving());

        MotionEventRouter.stopTimer = null;
        StationaryWatchdogJob.runOnce(context);
        assertTrue(config.getIsMoving());
    }

    @Test
    public void singleLocationJobEndsInOneResultUnderWorkManager() throws Exception {
        EventBus.getDefault().register(this);
        SingleLocationJob.enqueue(context, 7, new Data.Builder().putString("tag", "x").build());

        long deadline = System.currentTimeMillis() + 10_000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TestSupport.drain();

        assertEquals(1, results.size());
        SingleLocationResult result = results.get(0);
        assertEquals(7, result.action);
        assertNull(result.location);
        assertEquals(7, result.input.getInt(SingleLocationJob.KEY_ACTION, 0));
        assertEquals("x", result.input.getString("tag"));
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("single-location:7").get();
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
    }
}
