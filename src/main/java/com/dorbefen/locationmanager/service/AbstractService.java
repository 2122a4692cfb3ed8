package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the library's foreground services, with their launch helper: a launch the platform
 * refuses (e.g. a foreground service started from the background) is recorded, and
 * {@link #drainFailedLaunches} retries it on a later occasion.
 */
public abstract class AbstractService extends Service {
    public static final String PREFS_NAME = "TSAbstractService";
    public static final String KEY_FAILED_LAUNCHES = "failedLaunches";

    /**
     * Starts the service in the foreground.
     *
     * @return false when the platform refused; the launch is then recorded.
     */
    public static boolean launchForeground(Context context, Class<? extends AbstractService> service) {
        try {
            context.startForegroundService(new Intent(context, service));
            return true;
        } catch (IllegalStateException | SecurityException e) {
            TSLog.logger.warn(TSLog.warn("Launch of " + service.getSimpleName() + " refused: " + e.getMessage()));
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> failed = new HashSet<>(prefs.getStringSet(KEY_FAILED_LAUNCHES, new HashSet<>()));
            failed.add(service.getName());
            prefs.edit().putStringSet(KEY_FAILED_LAUNCHES, failed).apply();
            return false;
        }
    }

    /** Retries the recorded launches and forgets each one that starts. */
    @SuppressWarnings("unchecked")
    public static void drainFailedLaunches(Context context, String reason) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> failed = prefs.getStringSet(KEY_FAILED_LAUNCHES, new HashSet<>());
        if (failed.isEmpty()) return;
        Set<String> remaining = new HashSet<>(failed);
        for (String name : failed) {
            TSLog.logger.info(TSLog.info("Retrying refused launch of " + name + " (" + reason + ")"));
            try {
                if (launchForeground(context, (Class<? extends AbstractService>) Class.forName(name))) {
                    remaining.remove(name);
                }
            } catch (ClassNotFoundException e) {
                remaining.remove(name);
            }
        }
        prefs.edit().putStringSet(KEY_FAILED_LAUNCHES, remaining).apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
