package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dorbefen.locationmanager.motion.MotionEventRouter;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

/**
 * Verifies stationary-geofence EXITs with a fresh fix before trusting them, and audits location
 * fixes for EXITs the platform did not deliver.
 */
public class StationaryExitVerifier {

    /** Dispatches the probe's current-position request in place of the location manager when set. */
    public interface ExitProbeRequester {
        void dispatch(Context context, TSCurrentPositionRequest request);
    }
    /**
     * When null, probes go to TSLocationManager.getCurrentPosition.
     */
    public static ExitProbeRequester probeRequester;

    /** Clock used for the probe budget and backoff. */
    public interface ClockSource {
        long now();
    }
    /**
     * Replaceable so that the persisted lastProbeAt and the backoff arithmetic can run on a
     * controlled time base.
     */
    public static ClockSource clock = new ClockSource() {
        @Override public long now() { return System.currentTimeMillis(); }
    };

    // A rejected EXIT is confirmed with a fresh fix. Probes are limited per stationary episode
    // and spaced by a backoff; an exhausted budget or an open backoff re-registers the fence.

    /** Maximum fresh-fix probes per stationary episode. */
    public static final int MAX_PROBES = 3;
    /** Timeout for the probe fix, in seconds. */
    public static final int PROBE_TIMEOUT_SECONDS = 30;
    /** Accuracy target for the probe fix (accept up to this much uncertainty). */
    public static final double DESIRED_ACCURACY_METERS = 20.0;
    /** Maximum age of a cached fix accepted for the probe. */
    public static final long MAX_FIX_AGE_MS = 5_000L;
    /** Number of samples taken for the probe. */
    public static final int SAMPLE_COUNT = 3;
    /** Minimum interval between probes of the same episode. */
    public static final long PROBE_BACKOFF_MS = 5 * 60 * 1000L;

    /** SharedPreferences tracking the exit-probe episode + attempts (survives process death). */
    public static final String PREFS_NAME = "TSStationaryExitVerifier";
    public static final String EPISODE_KEY = "episode"; // anchor fix time the counters belong to
    public static final String PROBE_COUNT_KEY = "probeCount";
    public static final String LAST_PROBE_KEY = "lastProbeAt";

    private StationaryExitVerifier() {}

    public enum ExitVerdict { GENUINE_EXIT, CONFIRMED_INSIDE, AMBIGUOUS }

    /**
     * Classifies a stationary-geofence EXIT against a fresh probe fix. Genuine exit → tracking
     * resumes; confirmed inside → re-register the fence; ambiguous probe → re-arm with
     * INITIAL_TRIGGER_EXIT as a retry signal.
     */
    public static void verifyStationaryExit(Context context, TSGeofenceManager geofenceManager, Location anchor, Location probe) {
        TSConfig config = TSConfig.getInstance(context);
        // A probe answered after stop() or after another path already started tracking changes nothing.
        if (!config.getEnabled() || config.getIsMoving()) return;
        ExitVerdict verdict = classifyExit(config, anchor, probe);
        StringBuilder sb = new StringBuilder(TSLog.header("Stationary exit-verification result: " + verdict));
        sb.append(TSLog.boxRow("\uD83D\uDCCD Anchor=" + anchor)).append(TSLog.boxRow("\uD83D\uDCCD Probe=" + probe));
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        TSLog.logger.info(sb.toString());
        switch (verdict) {
            case GENUINE_EXIT:
                // Departure denied by triggerActivities: re-anchor instead of starting tracking.
                if (MotionEventRouter.isTriggerActivityDenied(context)) {
                    TSLog.logger.info(TSLog.info("Stationary exit-verification: departure denied by triggerActivities; re-anchoring stationary region"));
                    TrackingService.changePace(context, false);
                    break;
                }
                TrackingService.changePace(context, true);
                break;
            case CONFIRMED_INSIDE:
                geofenceManager.reRegisterStationaryRegion();
                break;
            case AMBIGUOUS:
            default:
                rearmWithInitialExit(context, geofenceManager);
                break;
        }
    }

    /**
     * Confirms a rejected EXIT with a fresh fix, limited by the persisted per-episode probe
     * budget and backoff. An exhausted budget or an open backoff window re-registers the
     * stationary region instead.
     */
    public static void startProbe(final Context context, final TSGeofenceManager geofenceManager, final Location location) {
        // The counters are kept in private prefs so an episode's budget and backoff survive
        // process death between probes.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = clock.now();
        long episode = location.getTime();
        // A different anchor time starts a fresh episode: counters reset.
        int probeCount = (prefs.getLong(EPISODE_KEY, -1) == episode) ? prefs.getInt(PROBE_COUNT_KEY, 0) : 0;
        // A fresh episode uses lastProbeAt 0, so now - 0 always clears the backoff and the first
        // probe is never delayed.
        long lastProbeAt = (probeCount > 0) ? prefs.getLong(LAST_PROBE_KEY, 0) : 0;

        // After MAX_PROBES (3) attempts in one episode, no further fixes are requested until the
        // anchor changes.
        if (probeCount >= MAX_PROBES) {
            TSLog.logger.warn(TSLog.warn("Stationary exit-verification probe budget exhausted (" + probeCount + "/" + MAX_PROBES + "); re-registering stationary region"));
            geofenceManager.reRegisterStationaryRegion();
            return;
        }
        if ((now - lastProbeAt) < PROBE_BACKOFF_MS) {
            // For example, if the last probe was 120 s ago, this gives (300000 - 120000) / 1000 =
            // 180 s.
            long remainingSec = (PROBE_BACKOFF_MS - (now - lastProbeAt)) / 1000L;
            TSLog.logger.warn(TSLog.warn("Stationary exit-verification probe on backoff (" + probeCount + "/" + MAX_PROBES
                    + " used, next in " + remainingSec + "s); re-registering stationary region"));
            geofenceManager.reRegisterStationaryRegion();
            return;
        }

        // Record the attempt before issuing the request.
        prefs.edit().putLong(EPISODE_KEY, episode).putInt(PROBE_COUNT_KEY, probeCount + 1)
                .putLong(LAST_PROBE_KEY, now).apply();
        // Because the attempt is counted before dispatch, a probe whose callback never arrives
        // still uses up budget and starts the backoff.
        TSLog.logger.info(TSLog.info("Verifying rejected stationary EXIT with a fresh fix (probe " + (probeCount + 1) + "/" + MAX_PROBES + ")"));
        TSCurrentPositionRequest request = new TSCurrentPositionRequest.Builder(context)
                .setSamples(SAMPLE_COUNT)
                .setPersist(false)
                .setMaximumAge(MAX_FIX_AGE_MS)
                .setDesiredAccuracy(DESIRED_ACCURACY_METERS)
                .setTimeout(PROBE_TIMEOUT_SECONDS)
                .setCallback(new TSLocationCallback() {
                    @Override public void onLocation(LocationEvent event) {
                        // The fix is always compared to the original anchor of the episode, not to
                        // any later stationary location.
                        verifyStationaryExit(context, geofenceManager, location, event.getLocation());
                    }
                    @Override public void onError(Integer errorCode) {
                        // Any error code, including null, takes the ambiguous path rather than
                        // confirming inside.
                        onProbeError(context, geofenceManager, errorCode);
                    }
                })
                .build();
        // A failed probe re-arms with INITIAL_TRIGGER_EXIT (see onProbeError).
        if (probeRequester != null) { probeRequester.dispatch(context, request); }
        else { TSLocationManager.getInstance(context).getCurrentPosition(request); }
    }

    /**
     * Only logs the code and re-arms. The probe counters are left as recorded, so a later probe
     * still respects the budget.
     */
    public static void onProbeError(Context context, TSGeofenceManager geofenceManager, Integer errorCode) {
        TSLog.logger.warn(TSLog.warn("Stationary exit-verification probe failed (code " + errorCode + ")"));
        rearmWithInitialExit(context, geofenceManager);
    }

    /**
     * Compares a delivered fix against the stationary anchor and starts tracking when it shows an
     * EXIT the platform did not deliver, unless the departure is denied by triggerActivities.
     */
    public static void auditMissedExit(Context context, TSGeofenceManager geofenceManager, Location location) {
        if (location == null) { return; }
        TSConfig config = TSConfig.getInstance(context);
        // The audit only runs while enabled, in location-tracking mode and stationary. Otherwise
        // there is no stationary anchor to have exited.
        if (!config.getEnabled() || !config.isLocationTrackingMode() || config.getIsMoving()) {
            return; // Nothing to correct in motion mode / when stopped.
        }
        if (!geofenceManager.isMonitoringStationaryRegion()) {
            return; // Stationary region not monitored.
        }
        Location anchor = geofenceManager.getStationaryLocation();
        // A fix must be strictly newer than the anchor. This keeps the anchor fix, and fixes with
        // the same time, from being audited against themselves.
        if (anchor == null || location.getTime() <= anchor.getTime()) {
            return; // Fix is not newer than the anchor.
        }
        StationaryExitGuard.Verdict verdict = StationaryExitGuard.evaluate(config, anchor, location);
        // A denied departure suppresses the start of tracking here without re-anchoring, unlike
        // the GENUINE_EXIT path.
        if (!verdict.spurious && !MotionEventRouter.isTriggerActivityDenied(context)) {
            StringBuilder sb = new StringBuilder(TSLog.header("Missed stationary EXIT detected (location audit)"));
            sb.append(TSLog.boxRow("distance=" + verdict.distance + "m, accuracy=" + verdict.accuracy + "m, radius=" + verdict.radius + "m"));
            sb.append(TSLog.boxRow("\uD83D\uDCCD Anchor=" + anchor)).append(TSLog.boxRow("\uD83D\uDCCD Location=" + location));
            sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            TSLog.logger.warn(sb.toString());
            TrackingService.changePace(context, true);
        }
    }

    /** Classifies a probe fix against the anchor; a missing probe is ambiguous. */
    public static ExitVerdict classifyExit(TSConfig config, Location anchor, Location probe) {
        // A null probe never reaches StationaryExitGuard, so evaluate only sees non-null fixes
        // from this method.
        if (probe == null) { return ExitVerdict.AMBIGUOUS; }
        StationaryExitGuard.Verdict verdict = StationaryExitGuard.evaluate(config, anchor, probe);
        if (!verdict.spurious) {
            return ExitVerdict.GENUINE_EXIT;
        }
        // A fix judged spurious but flagged poorAccuracy cannot confirm "inside", so it is retried
        // instead of re-registering plainly.
        return verdict.poorAccuracy ? ExitVerdict.AMBIGUOUS : ExitVerdict.CONFIRMED_INSIDE;
    }

    public static void rearmWithInitialExit(Context context, TSGeofenceManager geofenceManager) {
        TSLog.logger.warn(TSLog.warn("Stationary exit-verification inconclusive; re-arming with INITIAL_TRIGGER_EXIT as a retry signal"));
        // This is the only path here that passes true. Budget, backoff and confirmed-inside all
        // re-register without the flag.
        geofenceManager.reRegisterStationaryRegion(true);
    }
}
