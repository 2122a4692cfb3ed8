package com.dorbefen.locationmanager.event;

import android.location.Location;

import androidx.work.Data;

/** The one result of a SingleLocationJob run; location is null when none was found. */
public final class SingleLocationResult {
    public final int action;
    public final Location location;
    public final Data input;

    public SingleLocationResult(int action, Location location, Data input) {
        this.action = action;
        this.location = location;
        this.input = input;
    }
}
