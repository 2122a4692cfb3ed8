package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.util.AccuracyTranslator;
import com.dorbefen.locationmanager.geofence.StationaryExitVerifier;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;

/**
 * Hands fetched fixes to their current-position request.
 */
public final class LocationRequestProcessor {
    private LocationRequestProcessor() {}

    public enum Outcome {
        /** The request took the fix and wants more. */
        DELIVERED,
        /** The fix completed the request. */
        COMPLETED,
        /** No such request, or it had already finished. */
        NO_REQUEST
    }

    /** The Android priority for geo().desiredAccuracy, which may be on the CoreLocation scale. */
    public static int resolvePriority(Context context) {
        GeoState geo = TSConfig.getInstance(context).geo();
        return AccuracyTranslator.toAndroidSafe(
                AccuracyTranslator.translateIfNeeded(geo.desiredAccuracy, geo.useCLLocationAccuracy));
    }

    /**
     * Keeps the fix as the last location, hands it to request {@code requestId}, then audits it
     * for a stationary EXIT the platform did not deliver.
     */
    public static Outcome deliver(Context context, int action, int requestId, Location location) {
        TSLocationManager manager = TSLocationManager.getInstance(context);
        manager.lastLocation = location;
        SingleLocationRequest request = manager.getRequest(requestId);
        Outcome outcome;
        if (request == null || request.isFinished()) {
            outcome = Outcome.NO_REQUEST;
        } else {
            outcome = request.onLocation(location) ? Outcome.DELIVERED : Outcome.COMPLETED;
        }
        StationaryExitVerifier.auditMissedExit(context, TSGeofenceManager.getInstance(context), location);
        return outcome;
    }
}
