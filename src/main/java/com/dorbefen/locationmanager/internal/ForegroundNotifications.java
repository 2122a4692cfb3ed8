package com.dorbefen.locationmanager.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.NotificationState;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Builds the notification shown while a job runs in the foreground, from the notification config.
 * The library ships no resources: icons are looked up in the host app's package.
 */
public final class ForegroundNotifications {
    private ForegroundNotifications() {}

    /**
     * On API 26+ the channel (channelId, channelName, channelDescription, importance) is created
     * first; creating an existing channel again only updates its name and description.
     */
    @SuppressWarnings("deprecation")
    public static Notification buildNotification(Context context) {
        NotificationState config = TSConfig.getInstance(context).notification();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    config.channelId, config.channelName, config.importance);
            channel.setDescription(config.channelDescription);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, config.channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(config.title)
                .setContentText(config.text)
                // Priority only matters before API 26, where channels take over.
                .setPriority(config.priority)
                .setOngoing(config.sticky);

        int smallIcon = resourceId(context, config.smallIcon);
        if (smallIcon == 0) smallIcon = context.getApplicationInfo().icon;
        if (smallIcon == 0) smallIcon = android.R.drawable.ic_menu_mylocation;
        builder.setSmallIcon(smallIcon);

        int largeIcon = resourceId(context, config.largeIcon);
        if (largeIcon != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            if (bitmap != null) builder.setLargeIcon(bitmap);
        }

        if (!isEmpty(config.color)) {
            try {
                builder.setColor(Color.parseColor(config.color));
            } catch (IllegalArgumentException e) {
                TSLog.logger.warn(TSLog.warn("Invalid notification color: " + config.color));
            }
        }

        if (config.allowTap) {
            Intent intent = isEmpty(config.tapActivity)
                    ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    : new Intent().setClassName(context, config.tapActivity);
            if (intent != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }

    /**
     * Id of the app's resource named "type/name" (e.g. "mipmap/ic_launcher"; a bare name is looked
     * up as a drawable), or 0 when there is none.
     */
    static int resourceId(Context context, String name) {
        if (isEmpty(name)) return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
