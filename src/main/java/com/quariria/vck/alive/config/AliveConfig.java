/*
 * Singleton wrapper over one private SharedPreferences file that holds the keep-alive switch, a
 * set of VINs and notification settings. Each setter writes with apply, so the value is visible in
 * memory at once and reaches disk asynchronously. Each getter reads straight from the preferences
 * and supplies a default when the key is absent. The instance is created on the first getInstance
 * call and keeps the preferences opened with that first context for the life of the process.
 */
package com.quariria.vck.alive.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.quariria.vck.alive.R;

import java.util.HashSet;
import java.util.Set;

/**
 * @desc 服务保活配置类
 */
public class AliveConfig {

    /**
     * Preferences file name; every key below lives in this one file, so renaming it loses all
     * previously saved settings.
     */
    private static final String ALIVE_SP_NAME = "dk_keep_alive.sp";

    // 是否开启保活监听
    private static final String KEY_ENABLE_MONITOR = "key_enable_monitor";
    // vin的集合
    private static final String KEY_VEHICLE_VIN_SET = "key_vehicle_vin_set";
    // notification action
    private static final String KEY_NOTIFICATION_ACTION = "key_notication_action";
    // notification icon id
    private static final String KEY_NOTIFICATION_ICON_ID = "key_notification_icon_id";
    // notification id
    private static final String KEY_NOTIFICATION_ID = "key_notification_id";
    // notification title
    private static final String KEY_NOTIFICATION_TITLE = "key_notification_title";
    // notification content
    private static final String KEY_NOTIFICATION_CONTENT = "key_notification_content";
    // notification color
    private static final String KEY_NOTIFICATION_COLOR = "key_notification_color";
    // notification group key
    private static final String KEY_NOTIFICATION_GROUP_KEY = "key_notification_group_key";
    // notification is group summary
    private static final String KEY_NOTIFICATION_GROUP_SUMMARY = "key_notification_group_summary";

    private SharedPreferences prefs;
    /**
     * Created by the first getInstance call and returned by every later call; the context passed
     * on later calls is not used.
     */
    private static AliveConfig instance;

    public static AliveConfig getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AliveConfig(context);
        }
        return instance;
    }

    private AliveConfig(Context context) {
        prefs = context.getSharedPreferences(ALIVE_SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 设置是否开启监听功能
     *
     * @param monitor 是否开启监听
     */
    public void setMonitorEnabled(boolean monitor) {
        // apply updates the in-memory value at once, so an immediate isMonitorEnabled call sees
        // it, while the disk write happens in the background.
        prefs.edit().putBoolean(KEY_ENABLE_MONITOR, monitor).apply();
    }

    /**
     * 返回当前是否开启监听
     *
     * @return 是否支持
     */
    public boolean isMonitorEnabled() {
        // Defaults to true, so keep-alive counts as enabled until it is explicitly turned off.
        return prefs.getBoolean(KEY_ENABLE_MONITOR, true);
    }

    /**
     * 设置车辆的vin
     */
    public void setVehicleVins(Set<String> vinSet) {
        // Replaces the whole saved set; there is no per-VIN add or remove.
        prefs.edit().putStringSet(KEY_VEHICLE_VIN_SET, vinSet).apply();
    }

    public Set<String> getVehicleVins() {
        // Returns an empty set rather than null when no VINs were saved.
        return prefs.getStringSet(KEY_VEHICLE_VIN_SET, new HashSet<String>());
    }


    /**
     * notification action
     */
    public void setNotificationAction(String action) {
        prefs.edit().putString(KEY_NOTIFICATION_ACTION, action).apply();
    }

    public String getNotificationAction() {
        // This default is the same action string that NotificationFactory uses when the action is
        // empty.
        return prefs.getString(KEY_NOTIFICATION_ACTION, "com.quariria.notification.ACTION");
    }

    /**
     * notification icon
     */
    public void setNotificationIconId(int iconId) {
        prefs.edit().putInt(KEY_NOTIFICATION_ICON_ID, iconId).apply();
    }

    public int getNotificationIconId() {
        // Defaults to the library's own drawable, so an icon id is available even before any
        // configuration.
        return prefs.getInt(KEY_NOTIFICATION_ICON_ID, R.drawable.ic_dk_notification);
    }

    /**
     * notification id
     */
    public void setNotificationId(int notificationId) {
        prefs.edit().putInt(KEY_NOTIFICATION_ID, notificationId).apply();
    }

    public int getNotificationId() {
        // Returns 1024 when no id has been configured.
        return prefs.getInt(KEY_NOTIFICATION_ID, 1024);
    }

    /**
     * notification title
     */
    public void setNotificationTitle(String title) {
        prefs.edit().putString(KEY_NOTIFICATION_TITLE, title).apply();
    }

    public String getNotificationTitle() {
        // Returns a fixed Chinese title until setNotificationTitle stores another.
        return prefs.getString(KEY_NOTIFICATION_TITLE, "数字钥匙");
    }

    /**
     * notification content
     */
    public String getNotificationContent() {
        // Returns an empty string when the key is absent.
        return prefs.getString(KEY_NOTIFICATION_CONTENT, "");
    }

    /**
     * notification color
     */
    public void setNotificationColor(String color) {
        prefs.edit().putString(KEY_NOTIFICATION_COLOR, color).apply();
    }

    public String getNotificationColor() {
        // An empty string means no colour has been configured.
        return prefs.getString(KEY_NOTIFICATION_COLOR, "");
    }

    /**
     * notification groupKey
     */
    public void setNotificationGroup(String groupKey, boolean groupSummary) {
        // Two separate edits, each with its own apply; both values are visible in memory
        // immediately, in the order written.
        prefs.edit().putString(KEY_NOTIFICATION_GROUP_KEY, groupKey).apply();
        prefs.edit().putBoolean(KEY_NOTIFICATION_GROUP_SUMMARY, groupSummary).apply();
    }

    public String getNotificationGroupKey() {
        return prefs.getString(KEY_NOTIFICATION_GROUP_KEY, "DigitalKey");
    }

    /**
     * Defaults to true unless setNotificationGroup stored false.
     */
    public boolean isNotificationGroupSummary() {
        return prefs.getBoolean(KEY_NOTIFICATION_GROUP_SUMMARY, true);
    }

}
