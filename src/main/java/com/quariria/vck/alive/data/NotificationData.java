/*
 * Mutable holder for the settings of a foreground notification: title, group key and summary flag,
 * color text, notification id, small icon resource, click action, extra text and content text.
 * Each field has a plain getter and setter, except extra, which has only a setter. Only iconRes
 * starts with a value, the library's drawable. The String fields start null, groupSummary false
 * and notificationId 0 until they are set.
 */
package com.quariria.vck.alive.data;

import com.quariria.vck.alive.R;

/**
 * @desc 通知数据
 */
public class NotificationData {

    private String title;
    private String groupKey;
    private boolean groupSummary;
    private String color;
    private int notificationId;
    /**
     * A foreground notification needs a small icon, so the library's icon stands until one is set.
     */
    private int iconRes = R.drawable.ic_dk_notification;
    private String action;
    private String extra;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public boolean isGroupSummary() {
        return groupSummary;
    }

    public void setGroupSummary(boolean groupSummary) {
        this.groupSummary = groupSummary;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
