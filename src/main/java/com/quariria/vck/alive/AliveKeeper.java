/*
 * Starts, refreshes and stops the foreground DigitalKeyService, and writes notification settings
 * into the shared AliveConfig. Start and update both build the same intent: an action name and a
 * VIN as extras, plus notification settings read from AliveConfig at call time. Config changes
 * therefore reach the service only through a later start or update. Start refuses to run when
 * notifications are disabled. Update only sends the intent when the service is already running, so
 * it never launches a stopped service.
 */
package com.quariria.vck.alive;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.quariria.vck.alive.config.AliveConfig;
import com.quariria.vck.alive.service.DigitalKeyService;
import com.quariria.vck.alive.service.KeepAliveManager;
import com.quariria.vck.alive.util.ActionLogger;
import com.quariria.vck.alive.util.NotificationHelper;

/**
 * @desc 服务保活功能入口
 */
public class AliveKeeper {

    /**
     * 启动main service
     *
     * @param action    action name
     * @param vinNumber vin number
     */
    public static void startMainService(Context context, String action, String vinNumber) {
        // Starting this service needs a visible notification, so with notifications turned off the
        // request is logged and dropped.
        if (!NotificationHelper.isNotificationEnabled(context)) {
            ActionLogger.error(AliveKeeper.class, "notifications not enabled，can't start service");
            return;
        }
        ActionLogger.debug(AliveKeeper.class, "try to start main service");
        Intent serviceIntent = new Intent(context, DigitalKeyService.class);
        serviceIntent.putExtra("key_action_name", action);
        serviceIntent.putExtra("com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN", vinNumber);
        // Notification values are copied from AliveConfig at this point, so changes made through
        // the config methods below must happen before this call to be included.
        initNotificationConfig(context, serviceIntent);

        // From Android 8.0 on, a background start must go through startForegroundService, which
        // obliges the service to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ 启动前台服务
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void updateMainService(Context context, String action, String vinNumber) {
        // Returns silently when KeepAliveManager reports the service is not running; update
        // resends the intent to a running instance rather than starting a new one.
        if (!KeepAliveManager.isServiceRunning(context, KeepAliveManager.serviceClassName)) {
            return;
        }

        Intent serviceIntent = new Intent(context, DigitalKeyService.class);
        serviceIntent.putExtra("key_action_name", action);
        serviceIntent.putExtra("com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN", vinNumber);
        initNotificationConfig(context, serviceIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ 启动前台服务
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Writes six notification extras read from AliveConfig into the given intent; these extra keys
     * must match the names the service reads.
     */
    private static void initNotificationConfig(Context context, Intent serviceIntent) {
        AliveConfig config = AliveConfig.getInstance(context);
        serviceIntent.putExtra("key_notification_id", config.getNotificationId());
        serviceIntent.putExtra("key_notification_icon_id", config.getNotificationIconId());
        serviceIntent.putExtra("key_notification_title", config.getNotificationTitle());
        serviceIntent.putExtra("key_notification_color", config.getNotificationColor());
        serviceIntent.putExtra("key_notification_group_key", config.getNotificationGroupKey());
        serviceIntent.putExtra("key_notification_group_summary", config.isNotificationGroupSummary());
    }

    /**
     * stopService needs no extras, so a bare intent naming the service class is enough; no
     * notification check is made here.
     */
    public static void stopMainService(Context context) {
        ActionLogger.debug(AliveKeeper.class, "stopMainService");
        Intent serviceIntent = new Intent(context, DigitalKeyService.class);
        context.stopService(serviceIntent);
    }

    /**
     * 设置是否支持保活
     *
     * @param support 是否支持
     */
    public static void setSupportKeepAlive(@NonNull Context context, boolean support) {
        // Persists the flag in preferences; if it was never set, isSupportKeepAlive reports true.
        AliveConfig.getInstance(context).setMonitorEnabled(support);
    }

    /**
     * 返回当前是否支持保活功能
     *
     * @return 是否支持保活功能
     */
    public static boolean isSupportKeepAlive(Context context) {
        return AliveConfig.getInstance(context).isMonitorEnabled();
    }

    /**
     * The id is stored only; it reaches the service as an extra on the next startMainService or
     * updateMainService call.
     */
    public static void configAliveNotificationId(@NonNull Context context, int id) {
        AliveConfig.getInstance(context).setNotificationId(id);
    }

    public static void configAliveNotificationTitle(@NonNull Context context, String title) {
        AliveConfig.getInstance(context).setNotificationTitle(title);
    }

    public static void configAliveNotificationIconResId(@NonNull Context context, int iconRes) {
        AliveConfig.getInstance(context).setNotificationIconId(iconRes);
    }

    /**
     * When no action is ever stored, getNotificationAction falls back to a fixed default action
     * string.
     */
    public static void configAliveNotificationAction(@NonNull Context context, String action) {
        AliveConfig.getInstance(context).setNotificationAction(action);
    }

    /**
     * The colour is stored as text; when unset, the config returns an empty string.
     */
    public static void configAliveNotificationColor(@NonNull Context context, String color) {
        AliveConfig.getInstance(context).setNotificationColor(color);
    }

    /**
     * Both values are written together; when unset, they default to group key "DigitalKey" and
     * summary true.
     */
    public static void configAliveNotificationGroupInfo(@NonNull Context context, String groupKey, boolean groupSummary) {
        AliveConfig.getInstance(context).setNotificationGroup(groupKey, groupSummary);
    }


}
