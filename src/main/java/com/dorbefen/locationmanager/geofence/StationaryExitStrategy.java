package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

/** Handles an EXIT of the stationary geofence. */
public interface StationaryExitStrategy {
    void onStationaryExit(Context context, Location triggeringLocation);
}
