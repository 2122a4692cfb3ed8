package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.GeoState;

/**
 * Decision logic for stationary-geofence EXIT handling: decides whether an EXIT is spurious.
 */
public final class StationaryExitGuard {
    private StationaryExitGuard() {}

    /** Exit accuracy at or above this (meters) is treated as a poor fix outright. */
    public static final float maxAccuracy = 500f;

    /** Decision computed from the current config + stationary location + triggering EXIT location. */
    public static final class Verdict {
        /** True when the exit must NOT be believed (still possibly inside the stationary region). */
        public final boolean spurious;
        /** True when the closest possible position is within the effective region radius. */
        public final boolean stillPossiblyInside;
        /** True when the EXIT fix accuracy is too poor to trust. */
        public final boolean poorAccuracy;
        public final float distance;
        public final float accuracy;
        public final float radius;
        public final float minPossibleDistance;

        public Verdict(boolean spurious, boolean stillPossiblyInside, boolean poorAccuracy,
                float distance, float accuracy, float radius, float minPossibleDistance) {
            this.spurious = spurious;
            this.stillPossiblyInside = stillPossiblyInside;
            this.poorAccuracy = poorAccuracy;
            this.distance = distance;
            this.accuracy = accuracy;
            this.radius = radius;
            this.minPossibleDistance = minPossibleDistance;
        }
    }

    // Verdict for a missing stationary or triggering location; the numeric fields are -1.
    public static final Verdict emptyVerdict = new Verdict(false, false, false, -1f, -1f, -1f, -1f);

    /**
     * Evaluate a stationary-geofence EXIT against the stationary location (the geofence centre) and the
     * triggering EXIT location.
     *
     * <pre>
     *   centreDistance      = trigger.distanceTo(centre)
     *   effectiveRadius     = geofenceProximityRadius / 2 in geofences mode without high accuracy,
     *                         otherwise stationaryRadius with a minimum of 150m
     *   accuracy            = trigger.getAccuracy() (0 when unreported)
     *   minPossibleDistance = max(0, centreDistance - accuracy)
     *   stillPossiblyInside = minPossibleDistance < effectiveRadius
     *   poorAccuracy        = accuracy >= maxAccuracy || accuracy >= 2 * effectiveRadius
     * </pre>
     *
     * <p>With no stationary or no triggering location, {@link #emptyVerdict} is returned.</p>
     */
    public static Verdict evaluate(TSConfig config, Location stationaryLocation, Location triggeringLocation) {
        if (triggeringLocation == null || stationaryLocation == null) {
            return emptyVerdict;
        }
        float distance = triggeringLocation.distanceTo(stationaryLocation);
        GeoState geoState = config.geo();
        float radius = geoState.stationaryRadius;
        // Example: stationaryRadius 25 becomes 150 here, while geofences mode with proximity
        // radius 1000 gives 500.
        if (config.isLocationTrackingMode() || geoState.geofenceModeHighAccuracy) {
            // Tracking mode and high-accuracy geofences mode: stationary radius, at least 150m.
            if (radius < 150f) {
                radius = 150f;
            }
        } else {
            // Geofences mode: half the proximity radius.
            radius = geoState.geofenceProximityRadius / 2f;
        }
        // Example: distance 400m and accuracy 300m give minPossibleDistance 100m; with radius 150m
        // the exit is still possibly inside.
        float minPossibleDistance = Math.max(0f, distance - (triggeringLocation.hasAccuracy()
                ? triggeringLocation.getAccuracy() : 0f));
        // Missing accuracy counts as 0, so minPossibleDistance equals distance and the fix is poor
        // only when the radius is 0.
        float accuracy = triggeringLocation.hasAccuracy() ? triggeringLocation.getAccuracy() : 0f;

        // Strict comparison: a fix whose closest point lies exactly on the radius is not spurious,
        // and a radius of 0 makes this never true.
        boolean stillPossiblyInside = minPossibleDistance < radius;
        // Poor fix: very poor in absolute terms, or at least twice the effective radius.
        boolean poorAccuracy = accuracy >= maxAccuracy || accuracy >= 2f * radius;
        // Accuracy does not affect spurious; it only selects the caller's response. In the example
        // above 300m >= 2 * 150m, so that fix is also poor.
        boolean spurious = stillPossiblyInside;

        return new Verdict(spurious, stillPossiblyInside, poorAccuracy,
                distance, accuracy, radius, minPossibleDistance);
    }
}
