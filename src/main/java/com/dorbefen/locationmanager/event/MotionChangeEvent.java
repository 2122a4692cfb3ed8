package com.dorbefen.locationmanager.event;

/** The motion-change location taken when the pace changes. */
public final class MotionChangeEvent {
    public final LocationEvent location;

    public MotionChangeEvent(LocationEvent location) {
        this.location = location;
    }
}
