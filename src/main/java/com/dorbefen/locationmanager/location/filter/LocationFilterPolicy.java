package com.dorbefen.locationmanager.location.filter;

/**
 * How recorded locations are filtered; the id is what LocationFilterState.policy holds.
 * Adjust is the default; PassThrough leaves locations as the provider delivers them.
 */
public enum LocationFilterPolicy {
    PassThrough(0),
    Adjust(1);

    public final int id;

    LocationFilterPolicy(int id) {
        this.id = id;
    }
}
