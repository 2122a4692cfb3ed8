package com.dorbefen.locationmanager.adapter;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;

import com.google.android.gms.location.ActivityRecognition;
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.ProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.motion.MotionActivityReceiver;
import com.dorbefen.locationmanager.motion.MotionEventRouter;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry point of the library: start / stop, provider state and permission requests. Status codes
 * are those of kotlin.PermissionStatus, accuracy codes those of kotlin.AccuracyAuthorization.
 */
public class BackgroundGeolocation {
    /** kotlin.PermissionStatus codes. */
    private static final int STATUS_DENIED = 2;
    private static final int STATUS_ALWAYS = 3;
    private static final int STATUS_WHEN_IN_USE = 4;
    private static final int STATUS_DENIED_ALWAYS = 5;

    /** kotlin.AccuracyAuthorization codes. */
    private static final int ACCURACY_FULL = 0;
    private static final int ACCURACY_REDUCED = 1;

    public static volatile BackgroundGeolocation instance;

    private static volatile ExecutorService threadPool;

    /**
     * Requests waiting for {@link TSPermissionActivity}, by request id. The kind is "location",
     * "motion" or "accuracy".
     */
    private static final Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private static final AtomicInteger nextRequestId = new AtomicInteger(1);

    public final Context context;

    public BackgroundGeolocation(Context context) {
        // The application context is kept so the singleton does not hold on to a short-lived
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking on a volatile field. The Context from the first call creates the
     * instance, and later calls ignore their argument.
     */
    public static BackgroundGeolocation getInstance(Context context) {
        BackgroundGeolocation result = instance;
        if (result == null) {
            synchronized (BackgroundGeolocation.class) {
                result = instance;
                if (result == null) {
                    result = new BackgroundGeolocation(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * The one executor of the library, created on first use. A single daemon thread, so tasks run
     * in submission order and waiting on a task submitted last waits for all earlier ones.
     */
    public static ExecutorService getThreadPool() {
        ExecutorService result = threadPool;
        if (result == null) {
            synchronized (BackgroundGeolocation.class) {
                result = threadPool;
                if (result == null) {
                    result = Executors.newSingleThreadExecutor(runnable -> {
                        Thread thread = new Thread(runnable, "TSLocationManager-worker");
                        thread.setDaemon(true);
                        return thread;
                    });
                    threadPool = result;
                }
            }
        }
        return result;
    }

    /** Enables tracking in location-tracking mode; the pace starts stationary. */
    public void start() {
        TSLog.logger.info(TSLog.on("start"));
        startInMode(true);
    }

    /** Enables tracking in geofences mode; the pace starts stationary. */
    public void startGeofences() {
        TSLog.logger.info(TSLog.on("startGeofences"));
        startInMode(false);
    }

    private void startInMode(boolean locationTrackingMode) {
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);
        config.setLocationTrackingMode(locationTrackingMode);
        MotionEventRouter.requestActivityTransitionUpdates(context, MotionActivityReceiver.buildPendingIntent(context));
        TrackingService.changePace(context, false);
    }

    /**
     * Undoes {@link #start()}: disabled and stationary, activity-transition updates removed,
     * stationary region and its watchdog gone, TrackingService stopped.
     */
    public void stop() {
        TSLog.logger.info(TSLog.off("stop"));
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(false);
        config.setIsMoving(false);
        PendingIntent pendingIntent = MotionActivityReceiver.buildPendingIntent(context);
        try {
            ActivityRecognition.getClient(context).removeActivityTransitionUpdates(pendingIntent);
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("removeActivityTransitionUpdates SecurityException: " + e.getMessage()));
        }
        // Also cancels the stationary watchdog.
        TSGeofenceManager.getInstance(context).stopMonitoringStationaryRegion();
        context.stopService(new Intent(context, TrackingService.class));
    }

    /**
     * Location services, gps and network as the platform reports them, with the location
     * permission status and accuracy authorization.
     */
    public ProviderChangeEvent getProviderState() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean enabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                ? locationManager.isLocationEnabled()
                : (gps || network);
        return new ProviderChangeEvent(enabled, gps, network, getLocationStatus(), getAccuracyAuthorization());
    }

    /** Same as requestPermission("location", callback). */
    public void requestPermission(TSRequestPermissionCallback callback) {
        requestPermission("location", callback);
    }

    /**
     * Answers at once when the permission ("location" or "motion") is already granted, else asks
     * the platform through {@link TSPermissionActivity}. For "location" with
     * locationAuthorizationRequest "Always" (API 29+), background location is asked for after
     * foreground location. onSuccess with ALWAYS / WHEN_IN_USE, onFailure with DENIED /
     * DENIED_ALWAYS.
     */
    public void requestPermission(String permission, TSRequestPermissionCallback callback) {
        if ("motion".equals(permission)) {
            int status = getMotionStatus();
            if (status == STATUS_ALWAYS) {
                callback.onSuccess(status);
                return;
            }
            launchPermissionActivity("motion", new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, false, callback);
            return;
        }
        if (!"location".equals(permission)) {
            TSLog.logger.warn(TSLog.warn("requestPermission: unknown permission " + permission));
            callback.onFailure(STATUS_DENIED);
            return;
        }
        boolean wantsBackground = "Always".equalsIgnoreCase(TSConfig.getInstance(context).geo().locationAuthorizationRequest)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        boolean foreground = isForegroundLocationGranted();
        if (foreground && (!wantsBackground || isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
            callback.onSuccess(getLocationStatus());
            return;
        }
        String[] permissions = foreground
                ? new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        launchPermissionActivity("location", permissions, wantsBackground, callback);
    }

    /**
     * FULL at once when fine location is granted, else asks for it: FULL when granted, REDUCED
     * (onFailure) when refused.
     */
    public void requestTemporaryFullAccuracy(String purpose, TSRequestPermissionCallback callback) {
        TSLog.logger.info(TSLog.info("requestTemporaryFullAccuracy, purpose: " + purpose));
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            callback.onSuccess(ACCURACY_FULL);
            return;
        }
        launchPermissionActivity("accuracy", new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, false, callback);
    }

    private void launchPermissionActivity(String kind, String[] permissions, boolean askBackground,
                                          TSRequestPermissionCallback callback) {
        int requestId = nextRequestId.getAndIncrement();
        pendingRequests.put(requestId, new PendingRequest(kind, callback));
        Intent intent = new Intent(context, TSPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(TSPermissionActivity.EXTRA_REQUEST_ID, requestId);
        intent.putExtra(TSPermissionActivity.EXTRA_PERMISSIONS, permissions);
        intent.putExtra(TSPermissionActivity.EXTRA_ASK_BACKGROUND, askBackground);
        context.startActivity(intent);
    }

    /**
     * Called by {@link TSPermissionActivity} once per request. answered is false when the
     * activity went away without a platform answer: onFailure with the current status.
     * neverAskAgain: a refused permission the platform will not ask for again.
     */
    void onPermissionResult(int requestId, boolean answered, boolean neverAskAgain) {
        PendingRequest request = pendingRequests.remove(requestId);
        if (request == null) {
            return;
        }
        if ("accuracy".equals(request.kind)) {
            int accuracy = getAccuracyAuthorization();
            if (answered && accuracy == ACCURACY_FULL) {
                request.callback.onSuccess(accuracy);
            } else {
                request.callback.onFailure(accuracy);
            }
            return;
        }
        int status = "motion".equals(request.kind) ? getMotionStatus() : getLocationStatus();
        TSLog.logger.info(TSLog.info("Permission result (" + request.kind + "): status " + status));
        if (!answered) {
            request.callback.onFailure(status);
        } else if (status == STATUS_ALWAYS || status == STATUS_WHEN_IN_USE) {
            request.callback.onSuccess(status);
        } else {
            request.callback.onFailure(neverAskAgain ? STATUS_DENIED_ALWAYS : STATUS_DENIED);
        }
    }

    private boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isForegroundLocationGranted() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** ALWAYS with background location (or below API 29), WHEN_IN_USE without, else DENIED. */
    private int getLocationStatus() {
        if (!isForegroundLocationGranted()) {
            return STATUS_DENIED;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return STATUS_ALWAYS;
        }
        return STATUS_WHEN_IN_USE;
    }

    /** ACTIVITY_RECOGNITION from API 29; below it there is no such permission: ALWAYS. */
    private int getMotionStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return STATUS_ALWAYS;
        }
        return isGranted(Manifest.permission.ACTIVITY_RECOGNITION) ? STATUS_ALWAYS : STATUS_DENIED;
    }

    private int getAccuracyAuthorization() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ? ACCURACY_FULL : ACCURACY_REDUCED;
    }

    private static final class PendingRequest {
        final String kind;
        final TSRequestPermissionCallback callback;

        PendingRequest(String kind, TSRequestPermissionCallback callback) {
            this.kind = kind;
            this.callback = callback;
        }
    }
}
