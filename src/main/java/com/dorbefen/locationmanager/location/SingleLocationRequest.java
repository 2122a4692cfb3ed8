/*
 * Fixes arrive through onLocation, called by LocationRequestProcessor.deliver or with a kept fix
 * from TSLocationManager.getCurrentPosition, while timeoutTask runs on the manager's main-thread
 * handler; both paths end in finishWithBestCollected. The finished flag, read and set under the
 * instance's lock, lets only the first finish answer. Finishing unregisters the request and
 * cancels its timeout, then persists the chosen fix if asked and answers the callback.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * One registered current-position request: collects up to {@code samples} fixes, finishes early
 * on one within {@code desiredAccuracy}, then answers its callback with the best fix collected.
 */
public final class SingleLocationRequest {
    public final Context context;
    public final int id;
    public final int action;
    public final TSCurrentPositionRequest request;
    public final List<Location> collected = new ArrayList<>();
    /** Armed by TSLocationManager for the request's timeout. */
    public final Runnable timeoutTask = this::finishWithBestCollected;
    /**
     * Guarded by this instance's monitor; once true, onLocation drops fixes and
     * finishWithBestCollected returns at once.
     */
    private boolean finished;

    public SingleLocationRequest(Context context, int id, int action, TSCurrentPositionRequest request) {
        this.context = context;
        this.id = id;
        this.action = action;
        this.request = request;
    }

    public int getId() { return id; }
    public int getAction() { return action; }
    public synchronized boolean isFinished() { return finished; }

    /**
     * Collects a fix.
     *
     * @return true while the request wants more fixes.
     */
    public boolean onLocation(Location location) {
        synchronized (this) {
            if (finished) return false;
            collected.add(location);
            // With desiredAccuracy 10, a fix reporting 8 m finishes the request at once; a fix
            // without accuracy never counts as accurate.
            boolean accurate = request.desiredAccuracy > 0 && location.hasAccuracy()
                    && location.getAccuracy() <= request.desiredAccuracy;
            // With samples 3, the first two inaccurate fixes return true and the third finishes
            // the request.
            if (!accurate && collected.size() < request.samples) return true;
        }
        // Called outside the lock, so the callback runs without this monitor held; if the timeout
        // finished first in between, the finished check there stops a second answer.
        finishWithBestCollected();
        return false;
    }

    /** Answers with the most accurate fix collected, or onError when there is none. Once only. */
    public void finishWithBestCollected() {
        Location best = null;
        synchronized (this) {
            if (finished) return;
            finished = true;
            for (Location l : collected) {
                // The <= lets a later fix of equal accuracy replace an earlier one; fixes without
                // accuracy rank as Float.MAX_VALUE, so one wins only when no collected fix has
                // accuracy.
                if (best == null || accuracyOf(l) <= accuracyOf(best)) best = l;
            }
        }
        // Once removed, deliver gets no request for this id and reports NO_REQUEST for any later
        // fix.
        TSLocationManager.getInstance(context).removeRequest(this);
        TSLocationCallback callback = request.callback;
        if (best == null) {
            TSLog.logger.warn(TSLog.warn("Current-position request " + id + " ended without a location"));
            if (callback != null) callback.onError(TSLocationManager.ERROR_TIMEOUT);
            return;
        }
        TSLocation tsLocation = new TSLocation(context, action, best);
        // Persisting happens before the callback check, so a request without a callback still
        // stores its fix.
        if (request.persist) {
            DataStore.getInstance(context).persistLocation(tsLocation);
        }
        if (callback == null) return;
        LocationEvent event;
        try {
            event = LocationEvent.buildWithTSLocation(tsLocation);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            // A failure to build the event is reported with the same ERROR_TIMEOUT code as ending
            // without any fix.
            callback.onError(TSLocationManager.ERROR_TIMEOUT);
            return;
        }
        callback.onLocation(event);
    }

    private static float accuracyOf(Location l) {
        return l.hasAccuracy() ? l.getAccuracy() : Float.MAX_VALUE;
    }
}
