/*
 * Carries one location event in two parallel forms, a Map and a JSONObject, alongside the raw
 * fields they were built from. buildWithTSLocation derives everything from a TSLocation, while
 * buildDummy assembles the same shape from a plain Location, a fresh random uuid and the current
 * UTC time. Fields are final and set only through the constructor; the JSON accessors hand out
 * copies, whereas toMap returns the stored map object itself, so changes to it are visible to
 * every holder.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import com.dorbefen.locationmanager.location.TSLocation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LocationEvent container class with built dual data structures:  Map and JSONObject
 */

public final class LocationEvent
{
	public final String timestamp;
	public final String recordedAt;
	public final JSONObject extras;
	public final double odometer;
	public final double odometerError;
	public final Map<String, Object> map;
	public final JSONObject json;
	public final Location location;
	public final String event;
	public final boolean moving;

	public LocationEvent(
			String timestamp, String recordedAt, JSONObject extras,
			double odometer, double odometerError,
			Map<String, Object> map, JSONObject json,
			Location location, String event, boolean moving) {
		this.timestamp = timestamp;
		this.recordedAt = recordedAt;
		this.extras = extras;
		this.odometer = odometer;
		this.odometerError = odometerError;
		this.map = map;
		this.json = json;
		this.location = location;
		this.event = event;
		this.moving = moving;
	}

	/** Build a dummy event (Location and extras can be null). */
	public static LocationEvent buildDummy(Location location, JSONObject extras,
	                                       double odometer, double odometerError,
	                                       String event, boolean moving) {
		if (extras == null) extras = new JSONObject();
		// A null location becomes an empty Location with provider dummy, whose latitude and
		// longitude read as 0.0 and which reports no accuracy, speed or bearing, so coords then
		// holds only the two coordinates.
		if (location == null) location = new Location("dummy");

		// ISO-8601 UTC timestamp
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The pattern ends in a literal Z, so the formatter must run in UTC for that suffix to be
		// true; a new formatter is made per call because SimpleDateFormat is not safe to share
		// between threads.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timestamp = df.format(new Date());
		// uuid and timestamp are generated once and written to both views, so map and json agree
		// on them.
		String uuid = UUID.randomUUID().toString();

		// Map view
		Map<String, Object> map = new HashMap<>();
		map.put("uuid",           uuid);
		map.put("timestamp",      timestamp);
		map.put("odometer",       odometer);
		map.put("odometerError",  odometerError);
		map.put("event",          event);
		map.put("isMoving",       moving);
		Map<String, Object> coords = new HashMap<>();
		coords.put("latitude",  location.getLatitude());
		coords.put("longitude", location.getLongitude());
		// Optional values appear in coords only when the Location reports having them; bearing is
		// published under the key heading.
		if (location.hasAccuracy()) coords.put("accuracy",  location.getAccuracy());
		if (location.hasSpeed())    coords.put("speed",     location.getSpeed());
		if (location.hasBearing())  coords.put("heading",   location.getBearing());
		map.put("coords", coords);

		JSONObject json = new JSONObject();
		// JSONObject.put rejects NaN or infinite doubles; such a JSONException is swallowed,
		// leaving json with only the keys written before it while map is complete.
		try {
			json.put("uuid",           uuid);
			json.put("timestamp",      timestamp);
			json.put("odometer",       odometer);
			json.put("odometerError",  odometerError);
			json.put("event",          event);
			json.put("isMoving",       moving);
			JSONObject jcoords = new JSONObject();
			jcoords.put("latitude",  location.getLatitude());
			jcoords.put("longitude", location.getLongitude());
			if (location.hasAccuracy()) jcoords.put("accuracy",  location.getAccuracy());
			if (location.hasSpeed())    jcoords.put("speed",     location.getSpeed());
			if (location.hasBearing())  jcoords.put("heading",   location.getBearing());
			json.put("coords", jcoords);
		} catch (JSONException ignored) {}

		// The same timestamp fills both timestamp and recordedAt.
		return new LocationEvent(
			timestamp, timestamp, extras, odometer, odometerError, map, json,
			location, event, moving
		);
	}

	/**
	 * Build a LocationEvent from a TSLocation.
	 */
	public static LocationEvent buildWithTSLocation(TSLocation tsLocation) throws JSONException {
		Map<String, Object> map = tsLocation.toMap();
		// json is built from map as it stands now, so both views start with the same content, but
		// later changes to map do not reach json.
		JSONObject json = new JSONObject(map);
		return new LocationEvent(
			tsLocation.getTimestamp(),
			tsLocation.getRecordedAt(),
			tsLocation.getExtras(),
			tsLocation.getOdometer(),
			tsLocation.getOdometerError(),
			map,
			json,
			tsLocation.getLocation(),
			tsLocation.getEvent(),
			tsLocation.getIsMoving()
		);
	}

	public String getEvent() {
		return event;
	}

	public JSONObject getExtras() {
		return extras;
	}

	public JSONObject getJson() throws JSONException {
		return toJSONObject();
	}

	public Location getLocation() {
		return location;
	}

	public double getOdometer() {
		return odometer;
	}

	public double getOdometerError() {
		return odometerError;
	}

	public String getRecordedAt() {
		return recordedAt;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public boolean isMoving() {
		return moving;
	}

	public JSONObject toJSONObject() throws JSONException {
		// Round-trips through text to return a deep copy, so callers may edit the result without
		// touching json; getJson and toJson both delegate here.
		return new JSONObject(json.toString());
	}

	public JSONObject toJson() throws JSONException {
		return toJSONObject();
	}

	public Map<String, Object> toMap() {
		return map;
	}
}
