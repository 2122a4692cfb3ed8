/*
 * Reacts to Play services geofencing broadcasts for the stationary region. It unpacks the event
 * and logs and drops one that is missing or failed. It ignores every transition except EXIT, and
 * passes an EXIT with its triggering location to a new GeofenceManagerStationaryExitStrategy.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Receives the stationary geofence's events from Play services and hands an EXIT to
 * {@link GeofenceManagerStationaryExitStrategy}.
 */
public class StationaryGeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        // Called first, for its side effect only; the returned instance is unused.
        BackgroundGeolocation.getInstance(appContext);
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            TSLog.logger.warn(TSLog.warn("StationaryGeofenceReceiver: intent holds no geofencing event"));
            return;
        }
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn("StationaryGeofenceReceiver: geofencing error " + event.getErrorCode()));
            return;
        }
        // ENTER and DWELL transitions end here without logging.
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        new GeofenceManagerStationaryExitStrategy().onStationaryExit(appContext, event.getTriggeringLocation());
    }
}
