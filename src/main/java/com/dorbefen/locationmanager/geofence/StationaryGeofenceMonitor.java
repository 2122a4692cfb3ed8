/*
 * Registers one EXIT-only circular geofence per identifier, through the Geofencing API or an
 * injected GeofenceClient, and delivers its transitions as a broadcast to
 * StationaryGeofenceReceiver. Each arm removes whatever is registered under the identifier's
 * PendingIntent before adding the new fence, so re-arming moves the fence instead of stacking a
 * second one. The armed location is kept in center until disarm clears it.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

/**
 * Arms and disarms the stationary geofence through the Geofencing API.
 */
public class StationaryGeofenceMonitor {

    /** Identifier of the stationary geofence. */
    public static final String STATIONARY_GEOFENCE_ID = "tslocationmanager:slc:stationary";

    /**
     * Used by the one-argument arm when the configured stationaryRadius is zero or negative, e.g.
     * 0 gives 150 m while 200 gives 200 m.
     */
    public static final float DEFAULT_RADIUS_METERS = 150f;

    /** Replaces the Geofencing client when set. */
    public interface GeofenceClient {
        void remove(PendingIntent pendingIntent);
        void add(GeofencingRequest request, PendingIntent pendingIntent);
    }
    /**
     * arm and disarm read this into a local once, so the remove and add of one call always go to
     * the same client even if the field changes meanwhile.
     */
    public static GeofenceClient clientOverride;

    public final Context appContext;
    public final String identifier;
    /**
     * Volatile so other threads reading getCenter see the latest value; it is set only after the
     * registration calls return without a SecurityException.
     */
    public volatile Location center;

    public StationaryGeofenceMonitor(Context context, String identifier) {
        this.appContext = context.getApplicationContext();
        this.identifier = identifier;
    }

    /**
     * Both the encoded identifier in the data URI and identifier.hashCode() as request code make
     * the PendingIntent specific to one identifier, so each call with the same identifier yields
     * the intent that remove and add need to match.
     */
    public static PendingIntent getPendingIntent(Context context, String identifier) {
        Intent intent = new Intent(context, StationaryGeofenceReceiver.class);
        intent.setData(Uri.parse("tslocationmanager://geofence/stationary/" + Uri.encode(identifier)));
        return PendingIntent.getBroadcast(context, identifier.hashCode(), intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public boolean arm(Location location) {
        TSConfig config = TSConfig.getInstance(appContext);
        int configured = config.geo().stationaryRadius;
        return arm(location, configured > 0 ? configured : DEFAULT_RADIUS_METERS);
    }

    public boolean arm(Location location, float radius) {
        return arm(location, radius, false);
    }

    /**
     * @param initialTrigger true registers the fence with INITIAL_TRIGGER_EXIT; false registers
     *        it without an initial trigger.
     */
    public boolean arm(Location location, float radius, boolean initialTrigger) {
        TSLog.logger.debug(TSLog.on("Stationary geofence [" + identifier + "] @ "
                + location.getLatitude() + "," + location.getLongitude() + " radius=" + radius + "m"
                + (initialTrigger ? " INITIAL_TRIGGER_EXIT" : "")));
        Geofence geofence = new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        // With 0 no transition fires at registration, so a device already outside the circle gets
        // no EXIT until it moves; INITIAL_TRIGGER_EXIT asks the platform to fire EXIT at once in
        // that case.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .addGeofence(geofence)
                // No initial trigger unless INITIAL_TRIGGER_EXIT is requested.
                .setInitialTrigger(initialTrigger ? GeofencingRequest.INITIAL_TRIGGER_EXIT : 0)
                .build();

        try {
            PendingIntent pendingIntent = getPendingIntent(appContext, identifier);
            GeofenceClient overridden = clientOverride;
            if (overridden != null) {
                overridden.remove(pendingIntent);
                overridden.add(request, pendingIntent);
            } else {
                GeofencingClient client = LocationServices.getGeofencingClient(appContext.getApplicationContext());
                client.removeGeofences(pendingIntent);
                client.addGeofences(request, pendingIntent);
            }
            center = location;
            return true;
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("StationaryGeofenceMonitor.arm SecurityException: " + e.getMessage()));
            return false;
        }
    }

    /** Removes this monitor's fence. */
    public void disarm() {
        TSLog.logger.debug(TSLog.off("Stationary geofence [" + identifier + "]"));
        PendingIntent pendingIntent = getPendingIntent(appContext, identifier);
        GeofenceClient overridden = clientOverride;
        if (overridden != null) {
            overridden.remove(pendingIntent);
        } else {
            GeofencingClient client = LocationServices.getGeofencingClient(appContext.getApplicationContext());
            client.removeGeofences(pendingIntent);
        }
        // Cleared even with no fence registered, so getCenter returns null after any disarm.
        center = null;
    }

    public Location getCenter() { return center; }
}
