package com.dorbefen.locationmanager.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.dorbefen.locationmanager.motion.MotionEventRouter;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.geofence.StationaryExitGuard;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.concurrent.TimeUnit;

/**
 * Periodic watchdog for the stationary geofence.
 *
 * Each run fetches {@code FusedLocationProviderClient.getLastLocation()} and feeds it through
 * {@link StationaryExitGuard} to detect a missed EXIT; on every
 * {@value #RE_REGISTER_EVERY_N}th run it re-registers the stationary region.
 * The watchdog cancels itself when tracking is disabled, not in location-tracking mode,
 * moving, or no stationary region is monitored.
 *
 * <h3>Cadence</h3>
 * <ul>
 *   <li>{@link #INTERVAL_MINUTES}  — repeat interval in minutes</li>
 *   <li>{@link #FLEX_MINUTES} flex minutes</li>
 * </ul>
 */
public class StationaryWatchdogJob extends Worker {

    /**
     * Serves as both the unique periodic-work name and the SharedPreferences file name holding the
     * run counter.
     */
    public static final String UNIQUE_NAME = "TSStationaryWatchdog";

    /** Name of the watchdog, same value as {@link #UNIQUE_NAME}. */
    public static final String WATCHDOG_NAME = UNIQUE_NAME;

    /**
     * WorkManager requires a periodic interval of at least 15 minutes. With 10 minutes of flex,
     * each run falls in the last 10 minutes of its 30-minute window.
     */
    public static final long INTERVAL_MINUTES = 30L;
    public static final long FLEX_MINUTES = 10L;

    /** Re-register the stationary region every Nth run (2 × 30min = 1h). */
    public static final int RE_REGISTER_EVERY_N = 2;

    /** SharedPreferences key for the run counter. */
    public static final String KEY_RUN_COUNT = "runCount";

    /** Maximum time to wait for the GMS {@code getLastLocation} result. */
    public static final long LOCATION_TIMEOUT_SECONDS = 5L;

    /**
     * Test seam: when non-null, {@link #fetchLastKnownLocation} delegates here instead of
     * hitting the real GMS API.
     */
    public static LastKnownProvider sLastKnownForTest;

    public interface LastKnownProvider {
        @Nullable Location get(@NonNull Context ctx);
    }

    /**
     * Test seam: when non-null, {@link #schedule} / {@link #cancel} delegate here instead of
     * hitting the real WorkManager API.
     */
    public static Scheduler sSchedulerForTest;

    public interface Scheduler {
        void schedule(@NonNull Context ctx);
        void cancel(@NonNull Context ctx);
    }

    public StationaryWatchdogJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // doWork runs on a WorkManager background thread, which runOnce needs for the blocking
        // Tasks.await.
        return runOnce(getApplicationContext());
    }

    @NonNull
    public static Result runOnce(@NonNull Context context) {
        TSConfig config = TSConfig.getInstance(context);
        TSGeofenceManager gfm = TSGeofenceManager.getInstance(context);

        Location anchor = gfm.getStationaryLocation();
        // Bail if no longer relevant — cancel the periodic work so it doesn't linger.
        if (!config.getEnabled()
                || !config.isLocationTrackingMode()
                || config.getIsMoving()
                || anchor == null
                || !gfm.isMonitoringStationaryRegion()) {
            cancel(context);
            return Result.success();
        }

        // ── 1. Missed-EXIT detection ──────────────────────────────────────────
        // A last-known fix newer than the stationary anchor that the guard does not
        // flag as spurious switches tracking to moving.
        Location lastKnown = fetchLastKnownLocation(context);
        // Only a fix strictly newer than the anchor is evaluated. An equal or older fix falls
        // through to re-registration.
        if (lastKnown != null && lastKnown.getTime() > anchor.getTime()) {
            StationaryExitGuard.Verdict verdict = StationaryExitGuard.evaluate(config, anchor, lastKnown);
            // Skipped while a motion transition is pending, so the watchdog does not force a pace
            // change on top of it.
            if (!verdict.spurious && !MotionEventRouter.isMotionTransitionPending(context)) {
                TSLog.logger.warn(TSLog.header("Stationary watchdog detected missed EXIT")
                        + TSLog.boxRow("distance=" + verdict.distance + "m, accuracy=" + verdict.accuracy + "m, radius=" + verdict.radius + "m")
                        + TSLog.boxRow("📍 Anchor=" + anchor)
                        + TSLog.boxRow("📍 LastKnown=" + lastKnown)
                        + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

                // Returns before the counter update, so a run that switches to moving is not
                // counted.
                TrackingService.changePace(context, true);
                return Result.success();
            }
        }

        // ── 2. Periodic re-registration of the stationary region ──────────────
        SharedPreferences prefs = context.getSharedPreferences(UNIQUE_NAME, Context.MODE_PRIVATE);
        // The counter persists across runs and process restarts and is never reset here. Runs 2,
        // 4, 6 and so on re-register.
        int runCount = prefs.getInt(KEY_RUN_COUNT, 0) + 1;
        // apply() writes asynchronously. The incremented value is visible in memory right away.
        prefs.edit().putInt(KEY_RUN_COUNT, runCount).apply();

        if ((runCount % RE_REGISTER_EVERY_N) == 0) {
            TSLog.logger.debug(TSLog.info("Stationary watchdog: refreshing stationary-region registration"));
            gfm.reRegisterStationaryRegion();
        }

        return Result.success();
    }

    // ── Last-known-location fetch ─────────────────────────────────────────────

    /**
     * Fetch {@code FusedLocationProviderClient.getLastLocation()} synchronously with a
     * {@link #LOCATION_TIMEOUT_SECONDS}s ceiling.
     *
     * <p>Returns {@code null} when location permission is not granted or when the task
     * times out / fails. The caller treats a {@code null} as "no evidence of a missed EXIT"
     * and continues with the periodic re-registration.
     */
    @Nullable
    public static Location fetchLastKnownLocation(@NonNull Context context) {
        final LastKnownProvider override = sLastKnownForTest;
        if (override != null) return override.get(context);
        // Checked up front so the GMS call never runs without permission. Missing permission reads
        // as "no evidence".
        if (!LocationAuthorization.hasPermission(context)) {
            return null;
        }
        try {
            FusedLocationProviderClient client =
                    LocationServices.getFusedLocationProviderClient(context);
            Task<Location> task = client.getLastLocation();
            // Blocks for up to LOCATION_TIMEOUT_SECONDS. A timeout, a task failure, or a call on
            // the main thread throws and is mapped to null below.
            return Tasks.await(task, LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            TSLog.logger.warn(TSLog.warn("Stationary watchdog getLastLocation failed: " + e.getMessage()));
            return null;
        }
    }

    // ── Scheduling ────────────────────────────

    /**
     * Enqueue the watchdog.  Idempotent via {@link ExistingPeriodicWorkPolicy#KEEP KEEP} —
     * re-scheduling can never leave two watchdogs running.
     * No-op when tracking is not enabled or mode is not location-tracking.
     */
    public static void schedule(@NonNull Context context) {
        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        // The config gate comes before the test seam, so test schedulers see only calls that pass
        // it.
        if (!config.getEnabled() || !config.isLocationTrackingMode()) {
            return;
        }

        final Scheduler override = sSchedulerForTest;
        if (override != null) {
            override.schedule(context);
            return;
        }

        try {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    StationaryWatchdogJob.class,
                    INTERVAL_MINUTES, TimeUnit.MINUTES,
                    FLEX_MINUTES, TimeUnit.MINUTES).build();
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniquePeriodicWork(UNIQUE_NAME,
                            ExistingPeriodicWorkPolicy.KEEP,
                            request);
        } catch (Throwable t) {
            // Scheduling failures are logged, not propagated.
            TSLog.logger.warn(TSLog.warn("Failed to schedule stationary watchdog: " + t.getMessage()));
        }
    }

    /**
     * Cancel the watchdog.  Also called by {@link #runOnce} when the watchdog is no
     * longer needed.
     */
    public static void cancel(@NonNull Context context) {
        // Unlike schedule(), cancel applies no config gate.
        final Scheduler override = sSchedulerForTest;
        if (override != null) {
            override.cancel(context);
            return;
        }
        try {
            WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(UNIQUE_NAME);
        } catch (Throwable t) {
            TSLog.logger.warn(TSLog.warn("Failed to cancel stationary watchdog: " + t.getMessage()));
        }
    }
}
