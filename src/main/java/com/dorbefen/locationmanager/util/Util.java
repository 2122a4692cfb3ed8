package com.dorbefen.locationmanager.util;

import android.app.PendingIntent;
import android.os.Build;

import com.google.android.gms.location.DetectedActivity;

/** Small helpers shared by the receivers and routers. */
public final class Util {
    private Util() {}

    /** DetectedActivity type to its name. */
    public static String getActivityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "in_vehicle";
            case DetectedActivity.ON_BICYCLE: return "on_bicycle";
            case DetectedActivity.ON_FOOT: return "on_foot";
            case DetectedActivity.STILL: return "still";
            case DetectedActivity.TILTING: return "tilting";
            case DetectedActivity.WALKING: return "walking";
            case DetectedActivity.RUNNING: return "running";
            default: return "unknown";
        }
    }

    /** Adds FLAG_MUTABLE where the platform needs it: Play services fills these intents. */
    public static int getPendingIntentFlags(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }
}
