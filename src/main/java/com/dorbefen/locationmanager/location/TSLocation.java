/*
 * Captures a fix into a record whose fields are fixed at construction: a random uuid, the fix time
 * and the construction time as UTC strings, the fix's extras as JSON, and the odometer after
 * adding this fix. Construction advances the shared TSLocationManager odometer, but building two
 * records from the same fix adds its distance only once, because updateOdometer skips fixes not
 * newer than the last one.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location the library records: the fix, its type (which event produced it), the pace and the
 * odometer at that moment.
 */
public final class TSLocation {
    /** Taken when the pace changes. */
    public static final int TYPE_MOTIONCHANGE = 0;
    /** Delivered by the location updates while moving. */
    public static final int TYPE_TRACKING = 1;
    /** Answer of a current-position request. */
    public static final int TYPE_CURRENT_POSITION = 2;

    public final int type;
    public final Location location;
    public final String uuid;
    public final String timestamp;
    public final String recordedAt;
    public final JSONObject extras;
    public final double odometer;
    public final double odometerError;
    public final boolean isMoving;

    public TSLocation(Context context, int type, Location location) {
        this.type = type;
        this.location = location;
        this.uuid = UUID.randomUUID().toString();
        // timestamp is when the fix was taken and recordedAt when this object was built, so they
        // differ by the fix's age.
        this.timestamp = formatTime(location.getTime());
        this.recordedAt = formatTime(System.currentTimeMillis());
        this.extras = extrasToJson(location.getExtras());
        TSLocationManager manager = TSLocationManager.getInstance(context);
        // Holding the manager's lock across the update and both reads keeps odometer and
        // odometerError from the same update, with no other fix added in between; updateOdometer's
        // own synchronized lock is reentrant here.
        synchronized (manager) {
            manager.updateOdometer(location);
            this.odometer = manager.odometer;
            this.odometerError = manager.odometerError;
        }
        this.isMoving = TSConfig.getInstance(context).getIsMoving();
    }

    /** ISO-8601 UTC, as in LocationEvent. */
    private static String formatTime(long millis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; 0 ms formats as
        // 1970-01-01T00:00:00.000Z.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(millis));
    }

    private static JSONObject extrasToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) return json;
        for (String key : bundle.keySet()) {
            try {
                // wrap converts maps, collections and arrays to JSON types and returns null for
                // values it cannot wrap, and put with null removes the key, so such entries are
                // left out; put throws for NaN or infinite doubles, and those keys are skipped.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException ignored) {}
        }
        return json;
    }

    public int getLocationType() { return type; }
    public Location getLocation() { return location; }
    public String getUuid() { return uuid; }
    public String getTimestamp() { return timestamp; }
    public String getRecordedAt() { return recordedAt; }
    public JSONObject getExtras() { return extras; }
    public double getOdometer() { return odometer; }
    public double getOdometerError() { return odometerError; }
    public boolean getIsMoving() { return isMoving; }

    /** The event name of the type: "motionchange", "location" or "getCurrentPosition". */
    public String getEvent() {
        switch (type) {
            case TYPE_MOTIONCHANGE: return "motionchange";
            case TYPE_CURRENT_POSITION: return "getCurrentPosition";
            // Any type other than 0 and 2, including TYPE_TRACKING, maps to location.
            default: return "location";
        }
    }

    /** LocationEvent.buildDummy's keys, with this location's uuid and fix time. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = LocationEvent.buildDummy(location, extras, odometer, odometerError, getEvent(), isMoving).toMap();
        // Set after buildDummy's map is built, so these two keys hold this record's uuid and fix
        // time, replacing any values already there.
        map.put("uuid", uuid);
        map.put("timestamp", timestamp);
        return map;
    }
}
