package com.dorbefen.locationmanager.event;

import android.location.Location;

/** A location the library received, with the pace at that moment. */
public final class LocationUpdate {
    public final Location location;
    public final boolean isMoving;

    public LocationUpdate(Location location, boolean isMoving) {
        this.location = location;
        this.isMoving = isMoving;
    }
}
