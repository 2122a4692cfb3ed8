/*
 * Immutable snapshot of the "geolocation" settings. FieldIndex resolves each @CtorOrder name to a
 * public field and looks up the public constructor whose parameter types follow that order, so the
 * list, the fields and the constructor signature must change together. Each @ConfigSpec gives the
 * value SpecIndex.defaultFor returns when no input is given; filter has none and is built from
 * LocationFilterState's own defaults. TSGeofenceManager reads stationaryRadius,
 * geofenceProximityRadius and geofenceModeHighAccuracy to size the stationary fence.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;
import com.google.android.gms.location.Priority;

/**
 * Geolocation group snapshot. Times are milliseconds, except locationTimeout (seconds) and
 * stopTimeout / stopAfterElapsedMinutes (minutes); distances are meters. desiredAccuracy is an
 * Android priority, or a CoreLocation-scale value when useCLLocationAccuracy is set.
 */
@ConfigGroup("geolocation")
@CtorOrder({
        "allowIdenticalLocations", "deferTime", "desiredAccuracy", "disableElasticity",
        "disableLocationAuthorizationAlert", "distanceFilter", "elasticityMultiplier",
        "enableTimestampMeta", "fastestLocationUpdateInterval", "filter",
        "geofenceInitialTriggerEntry", "geofenceModeHighAccuracy", "geofenceProximityRadius",
        "locationAuthorizationRequest", "locationTimeout", "locationUpdateInterval",
        "stationaryRadius", "stopAfterElapsedMinutes", "stopTimeout", "useCLLocationAccuracy",
        "useSignificantChangesOnly"
})
public final class GeoState {
	// Flat keys equal the field names here, so the key a setting is read under is also the name of
	// its constructor parameter.
	@ConfigProp(flat = "allowIdenticalLocations",           group = "geolocation")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean allowIdenticalLocations;
	@ConfigProp(flat = "deferTime",                         group = "geolocation")
	@ConfigSpec(defaultLong = 0L, hasDefaultLong = true) public final long deferTime;
	// The default is the Play services PRIORITY_HIGH_ACCURACY int constant, a compile-time value,
	// which is why it can sit in an annotation.
	@ConfigProp(flat = "desiredAccuracy",                   group = "geolocation")
	@ConfigSpec(defaultInt = Priority.PRIORITY_HIGH_ACCURACY, hasDefaultInt = true) public final int desiredAccuracy;
	@ConfigProp(flat = "disableElasticity",                 group = "geolocation")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean disableElasticity;
	@ConfigProp(flat = "disableLocationAuthorizationAlert", group = "geolocation")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean disableLocationAuthorizationAlert;
	// Meters, 10 by default. An input string such as "12.5" is parsed by SpecIndex.coerce and
	// narrowed to float.
	@ConfigProp(flat = "distanceFilter",                    group = "geolocation")
	@ConfigSpec(defaultFloat = 10f, hasDefaultFloat = true) public final float distanceFilter;
	@ConfigProp(flat = "elasticityMultiplier",              group = "geolocation")
	@ConfigSpec(defaultFloat = 1f, hasDefaultFloat = true) public final float elasticityMultiplier;
	@ConfigProp(flat = "enableTimestampMeta",               group = "geolocation")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean enableTimestampMeta;
	@ConfigProp(flat = "fastestLocationUpdateInterval",     group = "geolocation")
	@ConfigSpec(defaultLong = -1L, hasDefaultLong = true) public final long fastestLocationUpdateInterval;
	// Nested group "geolocation.filter"; a null filter falls back to its spec defaults.
	@ConfigProp(flat = "filter",                            group = "geolocation")
	public final LocationFilterState filter;
	@ConfigProp(flat = "geofenceInitialTriggerEntry",       group = "geolocation")
	@ConfigSpec(defaultBoolean = true, hasDefaultBoolean = true) public final boolean geofenceInitialTriggerEntry;
	// When this is false and tracking mode is off, TSGeofenceManager sizes the stationary fence
	// from geofenceProximityRadius rather than stationaryRadius.
	@ConfigProp(flat = "geofenceModeHighAccuracy",          group = "geolocation")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean geofenceModeHighAccuracy;
	// Meters. In that mode the fence radius is half of this, so the default 1000 gives 500 m.
	@ConfigProp(flat = "geofenceProximityRadius",           group = "geolocation")
	@ConfigSpec(defaultLong = 1000L, hasDefaultLong = true) public final long geofenceProximityRadius;
	@ConfigProp(flat = "locationAuthorizationRequest",      group = "geolocation")
	@ConfigSpec(defaultString = "Always", hasDefaultString = true) public final String locationAuthorizationRequest;
	// Seconds, unlike the millisecond intervals around it; the default 60 is one minute.
	@ConfigProp(flat = "locationTimeout",                   group = "geolocation")
	@ConfigSpec(defaultInt = 60, hasDefaultInt = true) public final int locationTimeout;
	@ConfigProp(flat = "locationUpdateInterval",            group = "geolocation")
	@ConfigSpec(defaultLong = 1000L, hasDefaultLong = true) public final long locationUpdateInterval;
	// Meters. TSGeofenceManager uses this only when it is positive and otherwise falls back to
	// StationaryGeofenceMonitor.DEFAULT_RADIUS_METERS, so 0 does not give a zero-size fence.
	@ConfigProp(flat = "stationaryRadius",                  group = "geolocation")
	@ConfigSpec(defaultInt = 25, hasDefaultInt = true) public final int stationaryRadius;
	@ConfigProp(flat = "stopAfterElapsedMinutes",           group = "geolocation")
	@ConfigSpec(defaultLong = -1L, hasDefaultLong = true) public final long stopAfterElapsedMinutes;
	@ConfigProp(flat = "stopTimeout",                       group = "geolocation")
	@ConfigSpec(defaultLong = 5L, hasDefaultLong = true) public final long stopTimeout;
	@ConfigProp(flat = "useCLLocationAccuracy",             group = "geolocation")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean useCLLocationAccuracy;
	@ConfigProp(flat = "useSignificantChangesOnly",         group = "geolocation")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean useSignificantChangesOnly;

	// Parameters follow @CtorOrder exactly, with filter tenth, between
	// fastestLocationUpdateInterval and geofenceInitialTriggerEntry. Reordering one side without
	// the other breaks FieldIndex's lookup or, for neighbours of the same type, silently swaps
	// their values.
	public GeoState(
			boolean allowIdenticalLocations, long deferTime, int desiredAccuracy, boolean
			disableElasticity, boolean disableLocationAuthorizationAlert, float distanceFilter, float
			elasticityMultiplier, boolean enableTimestampMeta, long fastestLocationUpdateInterval,
			LocationFilterState filter, boolean geofenceInitialTriggerEntry, boolean
			geofenceModeHighAccuracy, long geofenceProximityRadius, String locationAuthorizationRequest,
			int locationTimeout, long locationUpdateInterval, int stationaryRadius, long
			stopAfterElapsedMinutes, long stopTimeout, boolean useCLLocationAccuracy, boolean
			useSignificantChangesOnly) {
		// Values are stored as given, with no range checks or copies.
		this.allowIdenticalLocations = allowIdenticalLocations;
		this.deferTime = deferTime;
		this.desiredAccuracy = desiredAccuracy;
		this.disableElasticity = disableElasticity;
		this.disableLocationAuthorizationAlert = disableLocationAuthorizationAlert;
		this.distanceFilter = distanceFilter;
		this.elasticityMultiplier = elasticityMultiplier;
		this.enableTimestampMeta = enableTimestampMeta;
		this.fastestLocationUpdateInterval = fastestLocationUpdateInterval;
		// The constructor itself stores a null filter as null and substitutes nothing.
		this.filter = filter;
		this.geofenceInitialTriggerEntry = geofenceInitialTriggerEntry;
		this.geofenceModeHighAccuracy = geofenceModeHighAccuracy;
		this.geofenceProximityRadius = geofenceProximityRadius;
		// The "Always" default comes from SpecIndex.defaultFor when no value is given; a null
		// passed straight to this constructor stays null.
		this.locationAuthorizationRequest = locationAuthorizationRequest;
		this.locationTimeout = locationTimeout;
		this.locationUpdateInterval = locationUpdateInterval;
		this.stationaryRadius = stationaryRadius;
		this.stopAfterElapsedMinutes = stopAfterElapsedMinutes;
		this.stopTimeout = stopTimeout;
		this.useCLLocationAccuracy = useCLLocationAccuracy;
		this.useSignificantChangesOnly = useSignificantChangesOnly;
	}
}
