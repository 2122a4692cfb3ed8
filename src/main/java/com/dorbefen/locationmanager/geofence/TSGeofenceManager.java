package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.workers.StationaryWatchdogJob;

/**
 * The stationary region: one {@link StationaryGeofenceMonitor} with
 * {@link StationaryGeofenceMonitor#STATIONARY_GEOFENCE_ID}, watched by {@link StationaryWatchdogJob}.
 */
public final class TSGeofenceManager {
    public static volatile TSGeofenceManager instance;

    public final Context context;
    public final StationaryGeofenceMonitor stationaryMonitor;

    public TSGeofenceManager(Context context) {
        this.context = context.getApplicationContext();
        this.stationaryMonitor = new StationaryGeofenceMonitor(this.context, StationaryGeofenceMonitor.STATIONARY_GEOFENCE_ID);
    }

    public static TSGeofenceManager getInstance(Context context) {
        TSGeofenceManager result = instance;
        if (result == null) {
            synchronized (TSGeofenceManager.class) {
                result = instance;
                if (result == null) {
                    result = new TSGeofenceManager(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    /** Arms the stationary region at the location and schedules the watchdog. */
    public void startMonitoringStationaryRegion(Location location) {
        if (stationaryMonitor.arm(location, radius())) {
            StationaryWatchdogJob.schedule(context);
        }
    }

    /** Disarms the stationary region and cancels the watchdog. */
    public void stopMonitoringStationaryRegion() {
        stationaryMonitor.disarm();
        StationaryWatchdogJob.cancel(context);
    }

    public void reRegisterStationaryRegion() {
        reRegisterStationaryRegion(false);
    }

    /** Arms the region again at its current centre; nothing when none is monitored. */
    public void reRegisterStationaryRegion(boolean initialTriggerExit) {
        Location center = stationaryMonitor.getCenter();
        if (center == null) return;
        stationaryMonitor.arm(center, radius(), initialTriggerExit);
    }

    /**
     * The fence radius: half the proximity radius in geofences mode, as StationaryExitGuard judges
     * an EXIT there; else stationaryRadius.
     */
    private float radius() {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.isLocationTrackingMode() && !config.geo().geofenceModeHighAccuracy) {
            return config.geo().geofenceProximityRadius / 2f;
        }
        int configured = config.geo().stationaryRadius;
        return configured > 0 ? configured : StationaryGeofenceMonitor.DEFAULT_RADIUS_METERS;
    }

    public Location getStationaryLocation() {
        return stationaryMonitor.getCenter();
    }

    public boolean isMonitoringStationaryRegion() {
        return stationaryMonitor.getCenter() != null;
    }
}
