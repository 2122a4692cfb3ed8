package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dorbefen.locationmanager.config.edit.AbstractGroupEditor;
import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.config.state.NotificationState;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's current configuration: one immutable snapshot per group, first built from the
 * spec defaults and replaced by {@link #apply}, plus the run state (enabled, moving, mode), which
 * is kept in SharedPreferences so that receivers and workers read it in a later process.
 */
public final class TSConfig {
    public static final String PREFS_NAME = "TSConfig";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_IS_MOVING = "isMoving";
    public static final String KEY_TRACKING_MODE = "trackingMode";

    public static volatile TSConfig instance;

    public final SharedPreferences prefs;
    public volatile GeoState geo;
    public volatile HttpState http;
    public volatile NotificationState notification;
    public volatile ActivityState activity;
    /** The last location shouldPersist let through. */
    public volatile Location lastPersisted;

    public TSConfig(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.geo = defaults("geolocation");
        this.http = defaults("http");
        this.notification = defaults("app.notification");
        this.activity = defaults("activity");
    }

    public static TSConfig getInstance(Context context) {
        TSConfig result = instance;
        if (result == null) {
            synchronized (TSConfig.class) {
                result = instance;
                if (result == null) {
                    result = new TSConfig(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <S> S defaults(String group) {
        FieldIndex idx = FieldIndex.get();
        List<Object> args = new ArrayList<>();
        for (FieldIndex.Meta m : idx.orderedByGroup.get(group)) {
            args.add(SpecIndex.defaultFor(m));
        }
        try {
            return (S) idx.ctorsByGroup.get(group).invoke(args.toArray());
        } catch (Throwable t) {
            throw new IllegalStateException("Cannot build defaults of '" + group + "': " + t.getMessage(), t);
        }
    }

    public GeoState geo() { return geo; }
    public HttpState http() { return http; }
    public NotificationState notification() { return notification; }
    public ActivityState activity() { return activity; }

    /**
     * Builds the editor's snapshot and makes it the current state of its group.
     *
     * @return the applied snapshot.
     */
    public <S> S apply(AbstractGroupEditor<S> editor) {
        S state = editor.build();
        if (state instanceof GeoState) {
            geo = (GeoState) state;
        } else if (state instanceof HttpState) {
            http = (HttpState) state;
        } else if (state instanceof NotificationState) {
            notification = (NotificationState) state;
        } else if (state instanceof ActivityState) {
            activity = (ActivityState) state;
        } else {
            throw new IllegalArgumentException("Not a top-level config group: " + state);
        }
        return state;
    }

    public boolean getEnabled() { return prefs.getBoolean(KEY_ENABLED, false); }
    public void setEnabled(boolean enabled) { prefs.edit().putBoolean(KEY_ENABLED, enabled).apply(); }

    public boolean getIsMoving() { return prefs.getBoolean(KEY_IS_MOVING, false); }
    public void setIsMoving(boolean isMoving) { prefs.edit().putBoolean(KEY_IS_MOVING, isMoving).apply(); }

    /** True in location-tracking mode (start()), false in geofences mode (startGeofences()). */
    public boolean isLocationTrackingMode() { return prefs.getBoolean(KEY_TRACKING_MODE, true); }
    public void setLocationTrackingMode(boolean trackingMode) { prefs.edit().putBoolean(KEY_TRACKING_MODE, trackingMode).apply(); }

    /**
     * False only for a fix at the same coordinates as the last one let through, while
     * geo().allowIdenticalLocations is false.
     */
    public boolean shouldPersist(TSLocation tsLocation) {
        Location location = tsLocation.getLocation();
        Location last = lastPersisted;
        if (!geo.allowIdenticalLocations && last != null
                && last.getLatitude() == location.getLatitude()
                && last.getLongitude() == location.getLongitude()) {
            return false;
        }
        lastPersisted = location;
        return true;
    }
}
