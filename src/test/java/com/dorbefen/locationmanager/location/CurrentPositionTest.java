/*
 * Exercises current-position requests run through LocationRequestJob, and the stationary-exit
 * verifier, under Robolectric. setUp replaces the job's fetcher with a script: each fetch takes
 * the next entry and throws a SecurityException, fails the task with any other exception, or
 * succeeds with the entry if it is a Location and with null otherwise. request() builds a position
 * request whose callback appends events and error codes to answers, then drains. answers also
 * collects SecurityExceptionEvents from the bus, so indexes into it count both kinds. work() reads
 * the job's state by request id.
 */
package com.dorbefen.locationmanager.location;

import static com.dorbefen.locationmanager.TestSupport.at;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.work.*;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.*;
import com.dorbefen.locationmanager.geofence.*;
import com.dorbefen.locationmanager.internal.LocationStore;
import com.dorbefen.locationmanager.workers.LocationRequestJob;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Tasks;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CurrentPositionTest {
    private Context context;
    private TSConfig config;
    private TSGeofenceManager manager;
    private List<GeofencingRequest> added;
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    private final List<Object> script = new CopyOnWriteArrayList<>();
    /**
     * Counts fetcher calls, showing how many samples a request took or whether a cached fix
     * answered it.
     */
    private int fetches;

    @Before
    public void setUp() {
        context = TestSupport.reset();
        TestSupport.initWorkManager(context);
        config = TSConfig.getInstance(context);
        manager = TSGeofenceManager.getInstance(context);
        added = TestSupport.recordGeofences().added;
        LocationRequestJob.sFetcherForTest = (ctx, request, token) -> {
            fetches++;
            // An empty script, or a non-Location entry such as the string "none", yields a
            // successful null fix.
            Object next = script.isEmpty() ? "none" : script.remove(0);
            if (next instanceof SecurityException) throw (SecurityException) next;
            if (next instanceof Exception) return Tasks.forException((Exception) next);
            return Tasks.forResult(next instanceof Location ? (Location) next : null);
        };
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() { EventBus.getDefault().unregister(this); }

    @Subscribe public void onSecurityException(SecurityExceptionEvent event) { answers.add(event); }

    @Test
    public void rejectedExitIsVerifiedWithAFreshFixThroughTheJob() throws Exception {
        // The trigger at(300, 600) does not count as an exit, so a probe runs through job 1; its
        // scripted fixes are dated after the anchor, and the run ends with tracking on and exactly
        // one service start.
        Location anchor = armStationaryRegion();
        Location rough = at(1000, 50), probe = at(1000, 10);
        rough.setTime(anchor.getTime() + 1);
        probe.setTime(anchor.getTime() + 2);
        script.addAll(List.of(rough, probe, probe));
        TestSupport.exit(context, at(300, 600));
        assertEquals(WorkInfo.State.SUCCEEDED, work(1));
        assertTrue(config.getIsMoving());
        assertNotNull(shadowOf((Application) context).getNextStartedService());
        assertNull(shadowOf((Application) context).getNextStartedService());
    }

    @Test
    public void requestEndsOnSamplesAccuracyOrTimeoutAndPersistsWhenAsked() throws Exception {
        // With two samples and no accuracy goal, both fixes are fetched, the answer has accuracy
        // 20, and one record is stored.
        script.addAll(List.of(at(0, 30), at(0, 20)));
        var builder = new TSCurrentPositionRequest.Builder(context).setSamples(2);
        request(builder);
        assertEquals(2, fetches);
        assertEquals(20f, accuracy(0), 0f);
        assertEquals(1, LocationStore.getInstance(context).count());

        script.addAll(List.of(at(0, 50), at(0, 10), at(0, 5)));
        // A desired accuracy of 15 ends the three-sample request at the second fix, accuracy 10,
        // leaving the 5 fix in the script, and with persist off the count stays at 1.
        request(builder.setSamples(3).setDesiredAccuracy(15).setPersist(false));
        assertEquals(4, fetches);
        assertEquals(10f, accuracy(1), 0f);
        assertEquals(1, LocationStore.getInstance(context).count());

        // Clearing the script drops that leftover; a maximum age of one minute then answers with
        // the last fix, accuracy 10, and fetches nothing.
        script.clear();
        request(builder.setMaximumAge(60_000));
        assertEquals(10f, accuracy(2), 0f);
        assertEquals(4, fetches);

        script.add(at(0, 40));
        // With age 0 and a 5 second timeout, the 40 fix falls short of the goal, so no answer
        // exists yet; after 6 seconds the request ends with that fix.
        request(builder.setMaximumAge(0).setTimeout(5));
        assertEquals(3, answers.size());
        idleFor(Duration.ofSeconds(6));
        assertEquals(40f, accuracy(3), 0f);
        // With nothing left to fetch, the same request times out with ERROR_TIMEOUT.
        request(builder);
        idleFor(Duration.ofSeconds(6));
        assertEquals(TSLocationManager.ERROR_TIMEOUT, answers.get(4));
    }

    @Test
    public void jobRetriesFailuresAndEndsOnRepeatsDenialOrUnknownRequests() throws Exception {
        // A failed task and a null fix each make the job retry after RETRY_DELAY_MS, so the third
        // fetch delivers.
        script.addAll(List.of(new IllegalStateException(), "none", at(0, 10)));
        var builder = new TSCurrentPositionRequest.Builder(context).setSamples(1);
        request(builder);
        assertEquals(1, fetches);
        for (int i = 2; i <= 3; i++) {
            idleFor(Duration.ofMillis(LocationRequestJob.RETRY_DELAY_MS));
            assertEquals(i, fetches);
        }
        assertEquals(10f, accuracy(0), 0f);

        // Given the same Location instance twice, the request answers with it and the job
        // succeeds.
        Location same = at(0, 30);
        script.addAll(List.of(same, same));
        request(builder.setSamples(3));
        assertEquals(30f, accuracy(1), 0f);
        assertEquals(WorkInfo.State.SUCCEEDED, work(2));

        // A SecurityException posts a SecurityExceptionEvent and fails the job.
        script.add(new SecurityException());
        request(builder);
        assertTrue(answers.get(2) instanceof SecurityExceptionEvent);
        assertEquals(WorkInfo.State.FAILED, work(3));

        // A job for an unknown request id, 99, simply succeeds.
        LocationRequestJob.enqueue(context, 99);
        TestSupport.drain();
        assertEquals(WorkInfo.State.SUCCEEDED, work(99));
        // The job's foreground notification uses the configured title.
        ForegroundInfo info = TestListenableWorkerBuilder.from(context, LocationRequestJob.class).build().getForegroundInfoAsync().get();
        assertEquals(config.notification().title, shadowOf(info.getNotification()).getContentTitle());
    }

    @Test
    public void verifierLimitsAndSpacesProbesAndActsOnTheirVerdict() throws Exception {
        List<TSCurrentPositionRequest> probes = TestSupport.recordProbes();
        long[] now = {1_000_000L};
        // This clock moves only when the test advances it by hand, which puts probe spacing under
        // test control.
        StationaryExitVerifier.clock = () -> now[0];
        Location anchor = armStationaryRegion();
        // A second probe at the same instant is refused, and of the three backoff steps only two
        // add a probe; the refused starts leave three geofence requests in all.
        StationaryExitVerifier.startProbe(context, manager, anchor);
        StationaryExitVerifier.startProbe(context, manager, anchor);
        assertEquals(1, probes.size());
        for (int i = 0; i < 3; i++) {
            now[0] += StationaryExitVerifier.PROBE_BACKOFF_MS;
            StationaryExitVerifier.startProbe(context, manager, anchor);
        }
        assertEquals(3, probes.size());
        assertEquals(3, added.size());
        Location next = at(0, 10);
        next.setTime(anchor.getTime() + 1);
        // A location dated after the anchor starts a fourth probe despite that limit.
        StationaryExitVerifier.startProbe(context, manager, next);
        assertEquals(4, probes.size());

        // A fix near the anchor re-arms with no initial trigger; a poor-accuracy fix or a timeout
        // re-arms with INITIAL_TRIGGER_EXIT, so a device already outside is reported again.
        probes.get(0).callback.onLocation(event(at(20, 10)));
        assertEquals(0, added.get(3).getInitialTrigger());
        probes.get(1).callback.onLocation(event(at(100, 400)));
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_EXIT, added.get(4).getInitialTrigger());
        probes.get(2).callback.onError(TSLocationManager.ERROR_TIMEOUT);
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_EXIT, added.get(5).getInitialTrigger());
        // With the activity still, an accurate far fix re-anchors the region at that fix.
        TestSupport.lastActivityStill();
        Location away = at(1000, 10);
        script.addAll(List.of(away, away));
        probes.get(3).callback.onLocation(event(away));
        TestSupport.drain();
        assertSame(away, manager.getStationaryLocation());
    }

    @Test
    public void deliveredFixOutsideTheRegionStartsTrackingWhileStationary() throws Exception {
        Location anchor = armStationaryRegion();
        Location outside = at(1000, 10);
        outside.setTime(anchor.getTime());
        // No request 99 exists, so deliver reports NO_REQUEST; the newer fix then leaves the
        // device stationary outside tracking mode and starts motion inside it.
        assertEquals(LocationRequestProcessor.Outcome.NO_REQUEST, LocationRequestProcessor.deliver(context, TSLocationManager.ACTION_GET_CURRENT_POSITION, 99, outside));
        outside.setTime(anchor.getTime() + 1000);
        config.setLocationTrackingMode(false);
        LocationRequestProcessor.deliver(context, TSLocationManager.ACTION_GET_CURRENT_POSITION, 99, outside);
        assertFalse(config.getIsMoving());
        config.setLocationTrackingMode(true);
        LocationRequestProcessor.deliver(context, TSLocationManager.ACTION_GET_CURRENT_POSITION, 99, outside);
        assertTrue(config.getIsMoving());
    }

    /**
     * Enables the plugin, arms the region at at(0, 10) and returns that anchor so later fixes can
     * be dated against it.
     */
    private Location armStationaryRegion() {
        config.setEnabled(true);
        Location anchor = at(0, 10);
        manager.startMonitoringStationaryRegion(anchor);
        return anchor;
    }

    /** Asks for the current position and lets the job run. */
    private void request(TSCurrentPositionRequest.Builder builder) throws Exception {
        TSLocationManager.getInstance(context).getCurrentPosition(builder.setCallback(new TSLocationCallback() {
            @Override public void onLocation(LocationEvent event) { answers.add(event); }
            @Override public void onError(Integer errorCode) { answers.add(errorCode); }
        }).build());
        TestSupport.drain();
    }

    /**
     * Advances the main looper's clock so that delayed retries and timeouts fire, then drains.
     */
    private void idleFor(Duration duration) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        TestSupport.drain();
    }

    private float accuracy(int answer) { return ((LocationEvent) answers.get(answer)).getLocation().getAccuracy(); }

    /**
     * Wraps a fix as a current-position event that is fed straight to a probe's callback.
     */
    private LocationEvent event(Location location) throws Exception {
        return LocationEvent.buildWithTSLocation(new TSLocation(context, TSLocation.TYPE_CURRENT_POSITION, location));
    }

    private WorkInfo.State work(int requestId) throws Exception { return TestSupport.state(context, LocationRequestJob.uniqueName(requestId)); }
}
