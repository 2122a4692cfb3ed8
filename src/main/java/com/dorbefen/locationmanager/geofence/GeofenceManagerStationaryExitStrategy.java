package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.motion.MotionEventRouter;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.dorbefen.locationmanager.util.Util;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Stationary-geofence EXIT handling for {@link TSGeofenceManager}, using {@link StationaryExitGuard} to reject
 * spurious exits.
 */
public class GeofenceManagerStationaryExitStrategy implements StationaryExitStrategy {

    @Override
    public void onStationaryExit(Context context, Location triggeringLocation) {
        // Exits from this entry point run no extra callback before the pace change.
        handleExit(context, triggeringLocation, null, "StationaryGeofenceReceiver: ");
    }

    /**
     * Process a stationary-geofence EXIT: ignore it while disabled, probe or re-register the stationary region when
     * the exit is spurious or has no location, otherwise start tracking (or re-anchor the region in geofences mode).
     *
     * <p>{@code afterExit} runs before the pace change in high-accuracy geofences mode and may be null.</p>
     *
     * @param logPrefix Message prefix for the log output, for example "StationaryGeofenceReceiver: ".
     */
    public static void handleExit(Context context, Location triggeringLocation, Runnable afterExit, String logPrefix) {
        TSGeofenceManager geofenceManager = TSGeofenceManager.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        // Ignore exits while the plugin is disabled.
        if (!config.getEnabled()) {
            TSLog.logger.warn(TSLog.warn("Stationary geofence exit fired while disabled <IGNORED>"));
            // Removing the stationary region stops further exits from firing while the plugin
            // stays disabled.
            geofenceManager.stopMonitoringStationaryRegion();
            return;
        }

        // Spurious-exit guard: the triggering location may still be inside the stationary region.
        Location stationaryLocation = geofenceManager.getStationaryLocation();
        // A null stationary or triggering location yields a non-spurious empty verdict, so those
        // cases fall through to the null check below.
        StationaryExitGuard.Verdict verdict = StationaryExitGuard.evaluate(config, stationaryLocation, triggeringLocation);
        if (verdict.spurious) {
            if (!verdict.poorAccuracy) {
                // Accurate fix still possibly inside: ignore and re-register the region.
                TSLog.logger.warn(TSLog.cancel("Ignoring spurious stationary geofence EXIT (still possibly inside)"));
            } else {
                StringBuilder msg = new StringBuilder()
                        .append(TSLog.header("Ignoring stationary geofence EXIT (poor accuracy & still possibly inside)"))
                        .append(TSLog.boxRow("distance=" + verdict.distance + "m, accuracy=" + verdict.accuracy + "m, radius=" + verdict.radius + "m"))
                        .append(TSLog.boxRow("minPossibleDistance=" + verdict.minPossibleDistance + "m"))
                        .append(TSLog.boxRow("\uD83D\uDCCD Stationary=" + stationaryLocation))
                        .append(TSLog.boxRow("\uD83D\uDCCD Trigger=" + triggeringLocation))
                        .append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                TSLog.logger.warn(msg.toString());
            }
            // Only tracking mode with a poor fix starts a probe; geofences mode and accurate fixes
            // just re-register the region.
            if (verdict.poorAccuracy && config.isLocationTrackingMode()) {
                StationaryExitVerifier.startProbe(context, geofenceManager, stationaryLocation);
            } else {
                geofenceManager.reRegisterStationaryRegion();
            }
            return;
        }

        if (triggeringLocation == null) {
            TSLog.logger.warn(TSLog.warn(logPrefix + "Stationary geofence EXIT with null triggeringLocation"));
            // Without a stationary location there is nothing to probe around or re-register, so
            // the exit is dropped.
            if (stationaryLocation == null) {
                return;
            }
            if (config.isLocationTrackingMode()) {
                StationaryExitVerifier.startProbe(context, geofenceManager, stationaryLocation);
            } else {
                // Geofences mode: re-register the stationary region.
                geofenceManager.reRegisterStationaryRegion();
            }
            return;
        }

        // Emit a locationUpdate event.
        TSEventBus.get().emit("locationUpdate", new LocationUpdate(triggeringLocation, config.getIsMoving()));

        if (!config.isLocationTrackingMode()) {
            // Geofences mode: post a MotionChangeEvent directly.
            TSLocation tsLocation = new TSLocation(context, TSLocation.TYPE_MOTIONCHANGE, triggeringLocation);
            // A JSON failure is only logged; the pace change or re-anchor below still runs.
            try {
                LocationEvent event = LocationEvent.buildWithTSLocation(tsLocation);
                EventBus.getDefault().post(new MotionChangeEvent(event));
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }

            if (config.geo().geofenceModeHighAccuracy) {
                // High-accuracy geofences mode: change pace to moving.
                if (afterExit != null) {
                    afterExit.run();
                }
                TrackingService.changePace(context, true);
            } else {
                // Otherwise re-anchor the stationary region at the triggering location.
                geofenceManager.startMonitoringStationaryRegion(triggeringLocation);
            }
        } else if (MotionEventRouter.isTriggerActivityDenied(context)) {
            // Tracking mode with the current motion activity not in triggerActivities: stay stationary.
            TSLog.logger.info(TSLog.info("Stationary geofence EXIT denied: motion activity "
                    + Util.getActivityName(MotionEventRouter.lastActivity.get().getActivityType())
                    + " not in triggerActivities (" + config.activity().triggerActivities + "); re-anchoring stationary region"));
            // Passing false keeps the device stationary even though the geofence fired.
            TrackingService.changePace(context, false);
        } else {
            // Start tracking.
            TrackingService.changePace(context, true);
        }
        // The sound and the log below run on every path past the returns above, including the
        // denied one.
        TSMediaPlayer.getInstance().debug(context, "tslocationmanager_zap_fast");

        StringBuilder msg = new StringBuilder()
                .append(TSLog.header(logPrefix + "Stationary geofence EXIT"))
                .append(TSLog.boxRow("\uD83D\uDCCD " + triggeringLocation));
        TSLog.logger.info(msg.toString());
    }
}
