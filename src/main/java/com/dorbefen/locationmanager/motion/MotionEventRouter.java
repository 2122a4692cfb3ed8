/*
 * Turns Play services' activity transitions into pace changes. requestActivityTransitionUpdates
 * registers ENTER transitions for five activities. handleActivityRecognition takes each delivered
 * result, keeps the newest event in lastActivity, emits it, and then either starts the stop timer
 * or calls TrackingService.changePace. The stop timer is stored in the static stopTimer and
 * stopTimerHandler fields. Those fields are read and written only under the class monitor, so
 * startStopTimer, cancelStopTimer, isMotionTransitionPending and the timer's own body all see the
 * same state. isTriggerActivityDenied compares lastActivity with the configured trigger list.
 */
package com.dorbefen.locationmanager.motion;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.dorbefen.locationmanager.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Turns Play services' activity transitions into pace changes: entering a trigger activity while
 * stationary starts moving; entering "still" while moving starts the stop timer of
 * geo().stopTimeout minutes, after which the pace becomes stationary.
 */
public final class MotionEventRouter {
    private MotionEventRouter() {}

    /** Activities whose ENTER transitions are requested. */
    public static final int[] TRANSITION_ACTIVITIES = {
            DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.RUNNING,
            DetectedActivity.WALKING, DetectedActivity.STILL
    };

    /** The newest transition event received. */
    public static final AtomicReference<ActivityTransitionEvent> lastActivity = new AtomicReference<>();

    /** The pending stop timer and the handler it is posted on; null when none is pending. */
    public static Runnable stopTimer;
    public static Handler stopTimerHandler;

    /** Registers the ENTER transitions of {@link #TRANSITION_ACTIVITIES} with the PendingIntent. */
    public static void requestActivityTransitionUpdates(Context context, PendingIntent pendingIntent) {
        // The request holds one ENTER transition for each listed activity; EXIT transitions are
        // never requested.
        List<ActivityTransition> transitions = new ArrayList<>();
        for (int type : TRANSITION_ACTIVITIES) {
            transitions.add(new ActivityTransition.Builder()
                    .setActivityType(type)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build());
        }
        // A missing permission surfaces here as a synchronous SecurityException, while a failure
        // reported later by the task goes to the failure listener; both are only logged.
        try {
            ActivityRecognition.getClient(context)
                    .requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions), pendingIntent)
                    .addOnFailureListener(e -> TSLog.logger.warn(TSLog.warn("Activity transition updates failed: " + e.getMessage())));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("Activity transition updates SecurityException: " + e.getMessage()));
        }
    }

    /**
     * Handles one delivery: keeps the newest transition, posts an ActivityChangeEvent and changes
     * the pace. An intent without a transition result re-registers the updates with the
     * PendingIntent.
     */
    public static void handleActivityRecognition(Context context, Intent intent, PendingIntent pendingIntent) {
        // An intent without a result changes no state and posts no event; it only registers the
        // transitions again with the same PendingIntent.
        if (!ActivityTransitionResult.hasResult(intent)) {
            TSLog.logger.warn(TSLog.warn("Motion-activity intent without a transition result; re-registering updates"));
            requestActivityTransitionUpdates(context, pendingIntent);
            return;
        }
        List<ActivityTransitionEvent> events = ActivityTransitionResult.extractResult(intent).getTransitionEvents();
        // An empty result changes nothing, and lastActivity keeps its previous event.
        if (events.isEmpty()) return;
        ActivityTransitionEvent newest = events.get(0);
        for (ActivityTransitionEvent e : events) {
            // Because the comparison is >=, a tie goes to the later event in the list: with stamps
            // 5, 9 and 9, the third event is chosen.
            if (e.getElapsedRealTimeNanos() >= newest.getElapsedRealTimeNanos()) newest = e;
        }
        // lastActivity is updated before the transition-type check, so it follows every transition
        // received, ENTER or not.
        lastActivity.set(newest);
        String name = Util.getActivityName(newest.getActivityType());
        // The event is emitted with a confidence of 100 for every transition.
        TSEventBus.get().emit("activitychange", new ActivityChangeEvent(name, 100));
        if (newest.getTransitionType() != ActivityTransition.ACTIVITY_TRANSITION_ENTER) return;

        TSConfig config = TSConfig.getInstance(context);
        // Entering STILL while already stationary does nothing, and entering STILL while moving
        // starts the timer.
        if (newest.getActivityType() == DetectedActivity.STILL) {
            if (config.getIsMoving()) startStopTimer(context, config.geo().stopTimeout);
        } else if (isTriggerActivity(config, name)) {
            cancelStopTimer();
            if (!config.getIsMoving() && (config.isLocationTrackingMode() || config.geo().geofenceModeHighAccuracy)) TrackingService.changePace(context, true);
        }
    }

    private static synchronized void startStopTimer(Context context, long minutes) {
        // A second STILL arriving while a timer is pending keeps the first timer and its deadline
        // unchanged.
        if (stopTimer != null) return;
        // The runnable keeps only the application context, because it runs minutes after the
        // delivering context is gone.
        final Context appContext = context.getApplicationContext();
        TSLog.logger.info(TSLog.info("Stop timer started: " + minutes + " min"));
        stopTimerHandler = new Handler(Looper.getMainLooper());
        stopTimer = () -> {
            // stopTimer is cleared under the class lock before the pace changes, so a later STILL
            // can start a new timer and cancelStopTimer finds nothing to remove.
            synchronized (MotionEventRouter.class) {
                stopTimer = null;
            }
            TSConfig config = TSConfig.getInstance(appContext);
            // Enabled and moving are checked again when the timer fires, because either may have
            // changed during the delay.
            if (config.getEnabled() && config.getIsMoving()) TrackingService.changePace(appContext, false);
        };
        // Negative minutes clamp to zero, which runs the timer on the next main-loop turn; 5
        // minutes gives 300000 ms.
        stopTimerHandler.postDelayed(stopTimer, Math.max(0L, minutes) * DateUtils.MINUTE_IN_MILLIS);
    }

    public static synchronized void cancelStopTimer() {
        if (stopTimer == null) return;
        TSLog.logger.info(TSLog.cancel("Stop timer cancelled"));
        // The handler is the one the runnable was posted on, so removeCallbacks finds it.
        stopTimerHandler.removeCallbacks(stopTimer);
        stopTimer = null;
    }

    /** True while the stop timer runs. */
    public static synchronized boolean isMotionTransitionPending(Context context) {
        return stopTimer != null;
    }

    /** The last activity is known and not one of activity().triggerActivities. */
    public static boolean isTriggerActivityDenied(Context context) {
        ActivityTransitionEvent last = lastActivity.get();
        // If no transition has been received yet, this returns false.
        return last != null && !isTriggerActivity(TSConfig.getInstance(context), Util.getActivityName(last.getActivityType()));
    }

    private static boolean isTriggerActivity(TSConfig config, String name) {
        // Entries are trimmed and compared without case, so "Walking, running" matches "walking".
        // An empty setting matches nothing, because getActivityName never returns an empty name.
        for (String trigger : config.activity().triggerActivities.split(",")) {
            if (trigger.trim().equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}
