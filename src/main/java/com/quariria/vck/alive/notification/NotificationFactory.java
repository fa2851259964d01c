/*
 * Builds the ongoing notification for a foreground service from a NotificationData value. build
 * chooses a channel-based or channel-less builder by BuildFlags.isLegacyMode. It then applies
 * icon, text, grouping and an optional colour, and creates a low-importance channel on Android
 * 8.0+ outside legacy mode. Finally it attaches a tap intent that opens an activity for the
 * configured action inside this package.
 */
package com.quariria.vck.alive.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.quariria.vck.alive.BuildFlags;
import com.quariria.vck.alive.data.NotificationData;

/**
 * @desc 通知创建工厂
 */
public class NotificationFactory {

    private static NotificationFactory instance = new NotificationFactory();

    private NotificationFactory() {}

    public static NotificationFactory getInstance() {
        return instance;
    }

    /**
     * Empty hook called last in build, just before the notification object is created.
     */
    private void configureBuilder(NotificationCompat.Builder builder) {
    }

    public Notification build(Service context, NotificationData data) {

        NotificationCompat.Builder builder;
        // Legacy mode uses the channel-less constructor; otherwise the builder is tied to the
        // fixed channel id that is created further down.
        if (!BuildFlags.isLegacyMode) {
            builder = new NotificationCompat.Builder(context, "com.quariria.notification.channel");
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Ongoing with auto-cancel off keeps the notification from being swiped away or removed by
        // a tap.
        builder.setSmallIcon(data.getIconRes())
                .setContentTitle(data.getTitle())
                .setContentText(data.getContent())
                .setGroup(data.getGroupKey())
                .setGroupSummary(data.isGroupSummary())
                .setShowWhen(true)
                .setAutoCancel(false)
                .setOngoing(true);

        String color = data.getColor();
        // Only the seven-character "#RRGGBB" form is applied, for example "#1E88E5"; "#FFF" or an
        // "#AARRGGBB" value is skipped and the default colour stays.
        if (!TextUtils.isEmpty(color) && color.length() == 7) {
            builder.setColor(Color.parseColor(color));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager, build returns null, so callers must handle a null
        // notification.
        if (notificationManager == null) {
            return null;
        }
        // Creating a channel with an existing id updates its name and description, so repeated
        // builds reuse one channel and a changed title renames it.
        if (!BuildFlags.isLegacyMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("com.quariria.notification.channel", data.getTitle(), NotificationManager.IMPORTANCE_LOW);
            // 配置notification channel
            notificationChannel.setDescription("正在运行...");
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("com.quariria.notification.channel");
        }
        String action = data.getAction();
        builder.setContentIntent(buildContentIntent(context, action));

        configureBuilder(builder);
        return builder.build();
    }


    /**
     * An empty action falls back to the default action string, and the intent is limited to this
     * package.
     */
    private PendingIntent buildContentIntent(Context service, String action) {
        if (TextUtils.isEmpty(action)) {
            action = "com.quariria.notification.ACTION";
        }
        Intent pressIntent = new Intent(action);
        pressIntent.setPackage(service.getPackageName());
        // FLAG_IMMUTABLE exists from API 23 and is required on Android 12+; older versions pass no
        // flags, and request code 0 makes repeated calls with an equal intent share one
        // PendingIntent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getActivity(service, 0, pressIntent, flags);
    }
}
