package com.quariria.vck.alive.data;

import com.quariria.vck.alive.R;

/**
 * @desc 通知数据
 * The names are generic: KeepAliveManager puts the group key in channelId, the group summary flag
 * in enabled, the colour in tag and the click action in subtitle.
 */
public class NotificationData {

    private String title;
    private String channelId;
    private boolean enabled;
    private String tag;
    private int notificationId;
    /**
     * A foreground notification needs a small icon, so the library's icon stands until one is set.
     */
    private int iconRes = R.drawable.ic_dk_notification;
    private String subtitle;
    private String extra;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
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

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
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
