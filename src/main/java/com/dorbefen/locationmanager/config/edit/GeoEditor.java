/*
 * Collects pending changes to the "geolocation" group as keyed overrides, which the inherited
 * build turns into a new GeoState, passing each field through adjustValue in FieldIndex order.
 * Most setters only store a value and return the editor. adjustValue resolves desiredAccuracy from
 * a default marker, a number or a string and converts it to the CL scale when that flag is on. It
 * also turns a filter sub-editor into a built filter state, and it can add a filter override
 * during the build when an explicit non-high accuracy is set.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.config.util.AccuracyTranslator;
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy;

import com.google.android.gms.location.Priority;

import org.json.JSONObject;

/**
 * Geo group (flat) typed editor.
 * All setters return the editor for chaining.
 */
@SuppressWarnings("unused")
public final class GeoEditor extends AbstractGroupEditor<GeoState> {
    /**
     * Marker value meaning "use the domain default" rather than a regular java null.
     */
    private static final Object DOMAIN_DEFAULT = new Object();

    /**
     * Created lazily by filter() from the base filter state and also stored as the "filter"
     * override, so edits made through it reach build; once set, later filter() calls return it
     * without calling put again.
     */
    private LocationFilterEditor filterEditor;

    public GeoEditor(GeoState base) {
        this(base, true);
    }

    public GeoEditor(GeoState base, boolean trackExplicit) {
        // The group name must match a group in FieldIndex, or build throws an
        // IllegalStateException wrapped in a RuntimeException.
        super("geolocation", base, trackExplicit);
    }

    public GeoEditor setAllowIdenticalLocations(boolean v) {
        put("allowIdenticalLocations", v);
        return this;
    }
    public GeoEditor setDeferTime(long v) {
        put("deferTime", v);
        return this;
    }
    public GeoEditor setDesiredAccuracy(int v) {
        put("desiredAccuracy", v);
        return this;
    }
    /**
     * Stores the marker object instead of a number; adjustValue matches it by identity and
     * replaces it with the high-accuracy priority.
     */
    public GeoEditor setDesiredAccuracyToDefault() {
        put("desiredAccuracy", DOMAIN_DEFAULT);
        return this;
    }
    public GeoEditor setDisableElasticity(boolean v) {
        put("disableElasticity", v);
        return this;
    }
    public GeoEditor setDisableLocationAuthorizationAlert(boolean v) {
        put("disableLocationAuthorizationAlert", v);
        return this;
    }
    public GeoEditor setDistanceFilter(float v) {
        put("distanceFilter", v);
        return this;
    }
    public GeoEditor setElasticityMultiplier(float v) {
        put("elasticityMultiplier", v);
        return this;
    }
    public GeoEditor setEnableTimestampMeta(boolean v) {
        put("enableTimestampMeta", v);
        return this;
    }
    public GeoEditor setFastestLocationUpdateInterval(long v) {
        put("fastestLocationUpdateInterval", v);
        return this;
    }

    /**
     * The first call goes through put, so with tracking on "filter" becomes an explicit key, which
     * blocks adjustValue from forcing the PassThrough policy.
     */
    public LocationFilterEditor filter() {
        if (filterEditor == null) {
            LocationFilterState base = this.base.filter;
            LocationFilterEditor sub = new LocationFilterEditor(base, trackExplicit);
            filterEditor = sub;
            put("filter", sub);
        }
        return filterEditor;
    }

    public GeoEditor setFilter(LocationFilterState v) {
        put("filter", v);
        return this;
    }
    /**
     * When the field's metadata marks it nested, build merges this JSON over the base filter; keys
     * missing from the JSON keep base values or fall back to spec defaults.
     */
    public GeoEditor setFilter(JSONObject v) {
        put("filter", v);
        return this;
    }
    public GeoEditor setGeofenceInitialTriggerEntry(boolean v) {
        put("geofenceInitialTriggerEntry", v);
        return this;
    }
    public GeoEditor setGeofenceModeHighAccuracy(boolean v) {
        put("geofenceModeHighAccuracy", v);
        return this;
    }
    public GeoEditor setGeofenceProximityRadius(long v) {
        put("geofenceProximityRadius", v);
        return this;
    }
    public GeoEditor setLocationAuthorizationRequest(String v) {
        put("locationAuthorizationRequest", v);
        return this;
    }
    public GeoEditor setLocationTimeout(int v) {
        put("locationTimeout", v);
        return this;
    }
    public GeoEditor setLocationUpdateInterval(long v) {
        put("locationUpdateInterval", v);
        return this;
    }
    public GeoEditor setStationaryRadius(int v) {
        put("stationaryRadius", v);
        return this;
    }
    public GeoEditor setStopAfterElapsedMinutes(long v) {
        put("stopAfterElapsedMinutes", v);
        return this;
    }
    public GeoEditor setStopTimeout(long v) {
        put("stopTimeout", v);
        return this;
    }
    public GeoEditor setUseCLLocationAccuracy(boolean v) {
        put("useCLLocationAccuracy", v);
        return this;
    }
    public GeoEditor setUseSignificantChangesOnly(boolean v) {
        put("useSignificantChangesOnly", v);
        return this;
    }

    @Override
    public Object adjustValue(FieldIndex.Meta meta, Object currentValue) {
        if ("desiredAccuracy".equals(meta.key)) {
            // The flag is read from a pending override first, so setUseCLLocationAccuracy affects
            // how accuracy is read whatever the setter order.
            boolean useCLLocationAccuracy = this.valueOr("useCLLocationAccuracy", this.base.useCLLocationAccuracy);
            int accuracy;
            if (currentValue == DOMAIN_DEFAULT) {
                accuracy = Priority.PRIORITY_HIGH_ACCURACY;
                if (useCLLocationAccuracy) {
                    accuracy = AccuracyTranslator.toCLFromAndroid(accuracy);
                }
            } else if (currentValue instanceof Number) {
                accuracy = ((Number) currentValue).intValue();
            } else {
                // Any other value, such as the string "100", is parsed as an int; a non-numeric
                // string throws NumberFormatException, which build wraps.
                accuracy = Integer.parseInt(String.valueOf(currentValue));
            }

            // if setting "accuracy" to non-default, sets filter policy "PassThrough"
            if (trackExplicit &&
                    this.wasExplicitlySet("desiredAccuracy") &&
                    !this.wasExplicitlySet("filter")
            ) {
                // The accuracy is normalised through the translator before it is compared with the
                // Android high-accuracy priority; only a differing value changes the filter.
                if (AccuracyTranslator.toAndroidSafe(AccuracyTranslator.translateIfNeeded(accuracy, useCLLocationAccuracy)) != Priority.PRIORITY_HIGH_ACCURACY) {
                    // filter() records the sub-editor as the "filter" override and explicit key
                    // during the build itself, so this condition is false on later builds of this
                    // editor.
                    this.filter().setPolicy(LocationFilterPolicy.PassThrough.id);
                }
            }
            if (useCLLocationAccuracy) {
                // A base value kept on the Android scale (flag just switched on) maps 100 (HIGH) to -1.
                accuracy = (this.base.useCLLocationAccuracy || overrides.containsKey("desiredAccuracy"))
                        ? AccuracyTranslator.toCL(accuracy) : AccuracyTranslator.toCLFromAndroid(accuracy);
            }
            currentValue = accuracy;
        } else if ("filter".equals(meta.key)) {
            // A sub-editor from filter() is built into its snapshot here; other filter values go
            // on unchanged.
            if (currentValue instanceof LocationFilterEditor) {
                currentValue = ((LocationFilterEditor) currentValue).build();
            }
        }
        return currentValue;
    }
}
