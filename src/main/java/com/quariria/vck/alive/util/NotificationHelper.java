package com.quariria.vck.alive.util;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * @desc 通知权限检查
 */
public class NotificationHelper {

    /**
     * Whether the user lets this app post notifications.
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
