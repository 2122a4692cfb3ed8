/*
 * Typed editor for the "geolocation.filter" group. Setters record values by key through the base
 * class, which builds the LocationFilterState.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

/**
 * Location filter group ("geolocation.filter") typed editor, reached through GeoEditor.filter().
 */
public final class LocationFilterEditor extends AbstractGroupEditor<LocationFilterState> {

    public LocationFilterEditor(LocationFilterState base, boolean trackExplicit) {
        super("geolocation.filter", base, trackExplicit);
    }

    /**
     * Records v under the key "policy" and returns this, so setter calls can chain.
     */
    public LocationFilterEditor setPolicy(int v) {
        put("policy", v);
        return this;
    }
}
