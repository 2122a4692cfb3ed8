/*
 * Foreground location service plus the static pace switch that drives it. changePace stores the
 * pace, cancels the stop timer, and starts or stops the service. It then requests one current
 * position; the callback persists that position as a motion-change location, posts a
 * MotionChangeEvent and, when stationary, anchors the stationary region. The service life runs in
 * order: onCreate creates the client; onStartCommand enters the foreground, then either stops
 * itself or requests updates built from geo(); each fix goes through locationCallback into
 * onLocation; and onDestroy removes the updates. The pace is stored before the service starts, so
 * onStartCommand reads the new value.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.internal.ForegroundNotifications;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.motion.MotionEventRouter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Foreground location service that runs while moving: it requests Play services' location
 * updates and persists each fix. {@link #changePace} switches between moving and stationary.
 */
public class TrackingService extends AbstractService {
    /** Shared with the location workers. */
    public static final int NOTIFICATION_ID = 9942585;

    /**
     * Created in onCreate and still null before that, which is why onDestroy checks it.
     */
    public FusedLocationProviderClient client;

    public final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult result) {
            // A result can carry several fixes, and each is handled in delivery order.
            for (Location location : result.getLocations()) {
                onLocation(location);
            }
        }
    };

    /**
     * Sets the pace and takes a motion-change fix, persisted as type 0 and posted as a
     * MotionChangeEvent. Moving: the stationary region stops and this service starts in the
     * foreground. Stationary: the service and its updates stop and the stationary region starts
     * at the motion-change fix.
     */
    public static void changePace(Context context, final boolean isMoving) {
        // The application context is what the asynchronous position callback keeps.
        final Context appContext = context.getApplicationContext();
        final TSConfig config = TSConfig.getInstance(appContext);
        final TSGeofenceManager geofenceManager = TSGeofenceManager.getInstance(appContext);
        TSLog.logger.info(TSLog.info("changePace: isMoving=" + isMoving));
        // This must come before launchForeground, because otherwise onStartCommand would still
        // read stationary and stop itself.
        config.setIsMoving(isMoving);
        // The timer is cancelled in both directions; when the timer's own body calls this,
        // stopTimer is already null.
        MotionEventRouter.cancelStopTimer();
        if (isMoving) {
            geofenceManager.stopMonitoringStationaryRegion();
            // When the platform refuses the launch, launchForeground records it for
            // drainFailedLaunches, and the pace stays set to moving.
            launchForeground(context, TrackingService.class);
        } else {
            // Stopping the service leads to onDestroy, which removes the location updates.
            appContext.stopService(new Intent(appContext, TrackingService.class));
        }
        // The request does not persist; the callback persists the fix itself with the
        // motion-change type.
        TSCurrentPositionRequest request = new TSCurrentPositionRequest.Builder(appContext)
                .setPersist(false)
                .setCallback(new TSLocationCallback() {
                    @Override public void onLocation(LocationEvent event) {
                        TSLocation tsLocation = new TSLocation(appContext, TSLocation.TYPE_MOTIONCHANGE, event.getLocation());
                        DataStore.getInstance(appContext).persistLocation(tsLocation);
                        try {
                            // If building the event fails, the failure is logged and the fix stays
                            // persisted and is still anchored.
                            EventBus.getDefault().post(new MotionChangeEvent(LocationEvent.buildWithTSLocation(tsLocation)));
                        } catch (JSONException e) {
                            TSLog.logger.error(TSLog.error(e.getMessage()), e);
                        }
                        anchor(event.getLocation());
                    }
                    @Override public void onError(Integer errorCode) {
                        TSLog.logger.warn(TSLog.warn("Motion-change location failed (code " + errorCode + ")"));
                        // On error, the region falls back to the last tracking fix, and a null
                        // last fix leaves it unanchored.
                        anchor(TSLocationManager.getInstance(appContext).lastLocation);
                    }
                    /** Stationary: the region starts here, unless the pace or the state changed since. */
                    private void anchor(Location location) {
                        // The callback arrives later, so the pace and enabled state are checked
                        // again; if the pace went back to moving meanwhile, no region starts.
                        if (!isMoving && location != null && config.getEnabled() && !config.getIsMoving()) {
                            geofenceManager.startMonitoringStationaryRegion(location);
                        }
                    }
                })
                .build();
        // The position is requested after the service has been started or stopped.
        TSLocationManager.getInstance(appContext).getCurrentPosition(request);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A foreground start must reach startForeground, even when it is no longer wanted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the location foreground-service type is passed as well.
            startForeground(NOTIFICATION_ID, ForegroundNotifications.buildNotification(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, ForegroundNotifications.buildNotification(this));
        }
        TSConfig config = TSConfig.getInstance(this);
        // A disabled or stationary state ends the service at once, and START_NOT_STICKY keeps the
        // system from recreating it.
        if (!config.getEnabled() || !config.getIsMoving()) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        GeoState geo = config.geo();
        // The request uses the resolved priority, locationUpdateInterval in milliseconds, and
        // distanceFilter as the minimum distance in meters.
        LocationRequest.Builder builder = new LocationRequest.Builder(
                LocationRequestProcessor.resolvePriority(this), geo.locationUpdateInterval)
                .setMinUpdateDistanceMeters(geo.distanceFilter);
        // A negative fastest interval leaves the builder's own minimum interval in place.
        if (geo.fastestLocationUpdateInterval >= 0) {
            builder.setMinUpdateIntervalMillis(geo.fastestLocationUpdateInterval);
        }
        try {
            // Callbacks run on the main looper, so onLocation runs on the main thread.
            client.requestLocationUpdates(builder.build(), locationCallback, Looper.getMainLooper())
                    .addOnFailureListener(e -> TSLog.logger.warn(TSLog.warn("Location updates failed: " + e.getMessage())));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("Location updates SecurityException: " + e.getMessage()));
        }
        // START_STICKY lets the system recreate the service after it is killed, and the config
        // check above runs again on each start.
        return Service.START_STICKY;
    }

    /** Keeps the fix and persists it. */
    public void onLocation(Location location) {
        TSLocationManager.materializeExtras(location);
        // This is the fix that changePace falls back to when its position request fails.
        TSLocationManager.getInstance(this).lastLocation = location;
        // Tracking fixes are stored with TYPE_TRACKING, and the fix from changePace is stored with
        // TYPE_MOTIONCHANGE.
        DataStore.getInstance(this).tryPersist(new TSLocation(this, TSLocation.TYPE_TRACKING, location), false);
    }

    @Override
    public void onDestroy() {
        // This removes the same callback that onStartCommand registered.
        if (client != null) client.removeLocationUpdates(locationCallback);
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
