/*
 * Receives activity-recognition broadcasts and passes them on to MotionEventRouter.
 * buildPendingIntent creates the PendingIntent that targets this receiver. onReceive first starts
 * the BackgroundGeolocation singleton and drains failed launches. It then checks that tracking is
 * enabled, and only after that routes the intent.
 */
package com.dorbefen.locationmanager.motion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;
import com.dorbefen.locationmanager.util.Util;

/**
 * Receives ActivityRecognition callbacks and hands them to {@link MotionEventRouter}.
 */
public class MotionActivityReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    public static PendingIntent buildPendingIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, MotionActivityReceiver.class);
        // Intent matching compares the data URI, so the same URI, component and REQUEST_CODE
        // resolve to one PendingIntent each time; FLAG_UPDATE_CURRENT updates that one instead of
        // creating another.
        intent.setData(Uri.parse("tslocationmanager://motion/activityrecognition"));
        return PendingIntent.getBroadcast(appContext, REQUEST_CODE, intent,
                Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        // A bootstrap failure is only logged, so the drain and the enabled check still run.
        try {
            BackgroundGeolocation.getInstance(appContext);
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("MotionActivityReceiver bootstrap failed: " + e.getMessage()), e);
        }

        AbstractService.drainFailedLaunches(appContext, "activity-recognition-delivery");

        TSConfig config = TSConfig.getInstance(appContext);
        if (!config.getEnabled()) {
            TSLog.logger.warn(TSLog.warn("Refusing to handle motion-activity event, enabled: false"));
            return;
        }

        // Rebuilding the PendingIntent here yields the same one buildPendingIntent returns
        // anywhere else.
        MotionEventRouter.handleActivityRecognition(appContext, intent, buildPendingIntent(appContext));
    }
}
