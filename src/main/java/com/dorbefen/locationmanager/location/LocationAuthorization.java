package com.dorbefen.locationmanager.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/** Location permission checks. */
public final class LocationAuthorization {
    private LocationAuthorization() {}

    /** Fine or coarse location granted. */
    public static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Expedited location work runs as a location foreground service, which the platform allows
     * only with location permission.
     */
    public static boolean canRunExpeditedWork(Context context) {
        return hasPermission(context);
    }
}
