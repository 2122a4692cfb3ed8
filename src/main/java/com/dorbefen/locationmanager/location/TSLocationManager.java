package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.workers.LocationRequestJob;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Current-position requests, the last fix the library kept and the odometer.
 */
public final class TSLocationManager {
    /** Action of current-position requests; also the TSLocation type of their fixes. */
    public static final int ACTION_GET_CURRENT_POSITION = TSLocation.TYPE_CURRENT_POSITION;
    /** Error code when a request ends without any fix. */
    public static final int ERROR_TIMEOUT = 408;

    public static volatile TSLocationManager instance;

    public final Context context;
    public final Map<Integer, SingleLocationRequest> requests = new ConcurrentHashMap<>();
    public final AtomicInteger nextRequestId = new AtomicInteger(1);
    /** Runs the request timeouts. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The last fix the library received. */
    public volatile Location lastLocation;
    /** Running distance (m) between successive fixes, and its accumulated uncertainty (m). */
    public double odometer;
    public double odometerError;
    public Location odometerLocation;

    public TSLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TSLocationManager getInstance(Context context) {
        TSLocationManager result = instance;
        if (result == null) {
            synchronized (TSLocationManager.class) {
                result = instance;
                if (result == null) {
                    result = new TSLocationManager(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * Answers at once from a kept fix younger than the request's maximumAge; otherwise registers a
     * {@link SingleLocationRequest}, arms its timeout and enqueues the {@link LocationRequestJob}
     * that fetches its fixes.
     */
    public void getCurrentPosition(TSCurrentPositionRequest request) {
        int id = nextRequestId.getAndIncrement();
        SingleLocationRequest single = new SingleLocationRequest(context, id, ACTION_GET_CURRENT_POSITION, request);
        Location kept = lastLocation;
        if (request.maximumAge > 0 && kept != null
                && System.currentTimeMillis() - kept.getTime() <= request.maximumAge) {
            TSLog.logger.debug(TSLog.info("getCurrentPosition: kept fix younger than " + request.maximumAge + "ms"));
            single.onLocation(kept);
            single.finishWithBestCollected();
            return;
        }
        requests.put(id, single);
        handler.postDelayed(single.timeoutTask, request.timeout * 1000L);
        LocationRequestJob.enqueue(context, id);
    }

    public SingleLocationRequest getRequest(int requestId) {
        return requests.get(requestId);
    }

    /** Forgets a finished request and its timeout. */
    public void removeRequest(SingleLocationRequest request) {
        requests.remove(request.getId());
        handler.removeCallbacks(request.timeoutTask);
    }

    /** Adds the distance from the previous fix when this one is newer. */
    public synchronized void updateOdometer(Location location) {
        Location previous = odometerLocation;
        if (previous != null && location.getTime() <= previous.getTime()) return;
        if (previous != null) {
            odometer += location.distanceTo(previous);
            odometerError += Math.hypot(previous.getAccuracy(), location.getAccuracy());
        }
        odometerLocation = location;
    }

    /** Gives the fix an extras Bundle; null-safe. */
    public static void materializeExtras(Location location) {
        if (location != null && location.getExtras() == null) {
            location.setExtras(new Bundle());
        }
    }
}
