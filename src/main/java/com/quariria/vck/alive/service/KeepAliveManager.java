/*
 * Singleton that keeps the digital-key service in the foreground with a status notification,
 * tracks the vehicle VINs, and while active sends a wake-up broadcast per VIN every 20 seconds
 * through a self-rescheduling Handler message. DigitalKeyService calls attachService on create,
 * handleCommand on each start and detachService on destroy. The service is held weakly; once it is
 * gone the broadcast loop stops and loading from config becomes a no-op. VINs come from start
 * intents or stored config and are saved back on connect success and manual disconnect.
 */
package com.quariria.vck.alive.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quariria.vck.alive.config.AliveConfig;
import com.quariria.vck.alive.data.NotificationData;
import com.quariria.vck.alive.monitor.ScreenBluetoothMonitor;
import com.quariria.vck.alive.notification.NotificationFactory;
import com.quariria.vck.alive.util.ActionLogger;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KeepAliveManager {

  /**
   * Fully qualified name of DigitalKeyService, the form isServiceRunning compares against.
   */
  public static String serviceClassName = "com.quariria.vck.alive.service.DigitalKeyService";

  /**
   * Empty until attachService; every reader checks get() for null, so a destroyed service is not
   * kept in memory by this singleton.
   */
  private WeakReference<Service> serviceRef = new WeakReference<>(null);

  private static KeepAliveManager instance = new KeepAliveManager();

  private NotificationData notificationData;

  /**
   * In-memory VIN set; start intents add to it, and loadVins replaces it from config only when it
   * is empty.
   */
  private Set<String> vins = new HashSet<>();

  private static final int MSG_SEND_BROADCAST = 0x9901;

  /**
   * The no-Looper Handler constructor binds to the looper of the thread that creates this
   * singleton, so ticks are handled on that thread.
   */
  private Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // One tick sends a broadcast per VIN and then reschedules, so with VINs {A, B} two
      // broadcasts go out every 20 seconds until cancelled or the service is gone.
      if (msg.what == MSG_SEND_BROADCAST) {
        Context context = serviceRef.get();
        // Returning before scheduleBroadcast leaves no message pending, which ends the loop.
        if (context == null) {
          return true;
        }
        //循环发送广播
        for (String vin : vins) {
          Intent intent = createConnectIntent(context, vin);
          if (intent == null) {
            continue;
          }
          context.sendBroadcast(intent);
        }
        //下一次广播
        scheduleBroadcast();
        return true;
      }
      return false;
    }
  });

  private KeepAliveManager() {
  }

  public static KeepAliveManager getInstance() {
    return instance;
  }

  /**
   * Called on every status change; reusing the same notification id replaces the posted
   * notification rather than adding one.
   */
  private void startForegroundNotification(Service service, NotificationData notificationData) {
    Notification notification = NotificationFactory.getInstance()
        .build(service, notificationData);
    service.startForeground(notificationData.getNotificationId(), notification);
  }

  /**
   * Scans at most 100 running services and returns true on an exact class-name match; an empty
   * name or a missing ActivityManager yields false.
   */
  public static boolean isServiceRunning(Context context, String className) {
    if (TextUtils.isEmpty(className)) {
      return false;
    }
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) {
      return false;
    }
    List<ActivityManager.RunningServiceInfo> serviceList = activityManager
        .getRunningServices(100);
    for (int i = 0; i < serviceList.size(); i++) {
      ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
      String serviceClassName = serviceInfo.service.getClassName();
      if (!TextUtils.isEmpty(serviceClassName)) {
        if (serviceClassName.equals(className)) {
          return true;
        }
      }
    }
    return false;
  }

  private void loadVins() {
    if (serviceRef.get() == null) {
      return;
    }
    Set<String> savedVins = AliveConfig.getInstance(serviceRef.get())
        .getVehicleVins();
    // Clears before copying so the in-memory set mirrors storage exactly.
    vins.clear();
    vins.addAll(savedVins);
  }

  /**
   * Without a service this leaves a blank NotificationData, so later setContent calls do not hit
   * null.
   */
  private void initNotificationData() {
    if (serviceRef.get() == null) {
      notificationData = new NotificationData();
      return;
    }
    if (notificationData == null) {
      notificationData = new NotificationData();
    }
    // Every field but the content text comes from config; callers set the content before each
    // startForeground.
    Context context = serviceRef.get();

    notificationData.setTitle(AliveConfig.getInstance(context).getNotificationTitle());
    notificationData
        .setGroupKey(AliveConfig.getInstance(context).getNotificationGroupKey());
    notificationData
        .setGroupSummary(AliveConfig.getInstance(context).isNotificationGroupSummary());
    notificationData
        .setColor(AliveConfig.getInstance(context).getNotificationColor());
    notificationData
        .setNotificationId(AliveConfig.getInstance(context).getNotificationId());
    notificationData
        .setIconRes(AliveConfig.getInstance(context).getNotificationIconId());
    notificationData
        .setAction(AliveConfig.getInstance(context).getNotificationAction());
    notificationData
        .setExtra(AliveConfig.getInstance(context).getNotificationContent());
  }

  private void saveVins(Context context, Set<String> vins) {
    AliveConfig.getInstance(context).setVehicleVins(vins);
  }

  private void cancelScheduledBroadcast() {
    handler.removeMessages(MSG_SEND_BROADCAST);
  }

  /**
   * Removing first keeps at most one pending tick, so each call pushes the next broadcast a full
   * 20000 ms out.
   */
  private void scheduleBroadcast() {
    handler.removeMessages(MSG_SEND_BROADCAST);
    handler.sendEmptyMessageDelayed(MSG_SEND_BROADCAST, 20000L);
  }

  /**
   * Sends a tick right away; handling it reschedules, so the 20-second cadence restarts from now.
   */
  private void triggerBroadcast() {
    handler.removeMessages(MSG_SEND_BROADCAST);
    Message msg = Message.obtain();
    msg.what = MSG_SEND_BROADCAST;
    handler.sendMessage(msg);
  }

  private Intent createConnectIntent(Context context, String vin) {
    if (TextUtils.isEmpty(vin)) {
      ActionLogger.error(KeepAliveManager.class, "生成连接车辆的Intent参数有误");
      return null;
    }
    ActionLogger.debug(KeepAliveManager.class, "生成唤醒App的广播");
    Intent intent = new Intent();
    // Restricted to this app's package, and FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the app
    // even in the stopped state.
    intent.setPackage(context.getPackageName());
    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN", vin);
    intent.putExtra("actionType", 1);
    intent.setAction("com.quariria.vck.alive.service.ACTION_VEHICLE_BUSINESS");
    return intent;
  }

  void attachService(Service service) {
    // Must be set before initNotificationData, which needs the service to read config.
    serviceRef = new WeakReference<>(service);
    ActionLogger.bindContext(service);
    ScreenBluetoothMonitor.getInstance().register(service);

    if (notificationData == null) {
      initNotificationData();
    }
    notificationData.setContent("正在运行...");
    // Going foreground as soon as the service is created shows the running notification before any
    // command arrives.
    startForegroundNotification(service, notificationData);
  }

  void detachService(Context context) {
    // The pending tick stays queued; when it fires it finds no service, returns and does not
    // reschedule.
    serviceRef.clear();
    ScreenBluetoothMonitor.getInstance().unregister(context);
  }

  void handleCommand(Service service, Intent intent) {
    String actionName = "com.quariria.vck.alive.service.RESTART_BY_SYSTEM";
    // A null intent is what START_STICKY redelivers after a system restart, so that case runs as
    // RESTART_BY_SYSTEM with no VIN.
    String vin = "";
    if (intent != null) {
      actionName = intent.getStringExtra("key_action_name");
      vin = intent.getStringExtra("com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN");
    }
    if (!TextUtils.isEmpty(vin)) {
      vins.add(vin);
    }
    // Storage is consulted only when memory holds nothing, e.g. after the process was recreated.
    if (vins.isEmpty()) {
      loadVins();
    }

    // With no VIN anywhere there is nothing to keep alive, so the service stops itself.
    if (vins.isEmpty()) {
      service.stopSelf();
      return;
    }

    if (notificationData == null) {
      initNotificationData();
    }
    // The settings that AliveKeeper puts into every start, so config changes reach a running
    // service.
    if (intent != null && intent.hasExtra("key_notification_id")) {
      // Only the id's presence is checked: a missing icon becomes 0, missing strings null, and
      // group summary defaults to true.
      notificationData.setNotificationId(intent.getIntExtra("key_notification_id", 0));
      notificationData.setIconRes(intent.getIntExtra("key_notification_icon_id", 0));
      notificationData.setTitle(intent.getStringExtra("key_notification_title"));
      notificationData.setColor(intent.getStringExtra("key_notification_color"));
      notificationData.setGroupKey(intent.getStringExtra("key_notification_group_key"));
      notificationData.setGroupSummary(intent.getBooleanExtra("key_notification_group_summary", true));
    }
    ActionLogger.debug(KeepAliveManager.class, "onStartCommand, ActionName = " + actionName);
    // a missing action name is handled as an unknown action
    if (actionName == null) {
      actionName = "";
    }
    switch (actionName) {
      case "com.quariria.vck.alive.service.USER_PRESENT":
        break;
      case "com.quariria.vck.alive.service.ACTION_BLUETOOTH_OPEN":
        notificationData.setContent("手机蓝牙已打开");
        startForegroundNotification(service, notificationData);
        // Broadcasts at once and restarts the 20-second loop.
        triggerBroadcast();
        break;
      case "com.quariria.vck.alive.service.ACTION_BLUETOOTH_OFF":
        notificationData.setContent("手机蓝牙已关闭");
        startForegroundNotification(service, notificationData);
        // Stops the loop until a later command schedules it again.
        cancelScheduledBroadcast();
        break;
      case "com.quariria.vck.alive.service.ACTION_START_CONNECT":
        notificationData.setContent("准备连接车辆 - " + vin);
        startForegroundNotification(service, notificationData);
        break;
      case "com.quariria.vck.alive.service.ACTION_CONNECT_FAILED":
        notificationData.setContent("车辆连接失败");
        startForegroundNotification(service, notificationData);
        break;
      case "com.quariria.vck.alive.service.ACTION_CONNECT_SUCCESS":
        notificationData.setContent("车辆已连接 - " + vin);
        startForegroundNotification(service, notificationData);
        // Persists the whole set, so a later restart with a null intent reloads this VIN.
        saveVins(service, vins);
        // start send broadcast
        scheduleBroadcast();
        break;
      // Each heartbeat pushes the next broadcast 20 seconds out, so while heartbeats arrive more
      // often than that, no broadcast fires.
      case "com.quariria.vck.alive.service.ACTION_SDK_HEARTBEAT":
        // UI不会改变
        scheduleBroadcast();
        break;
      case "com.quariria.vck.alive.service.ACTION_DISCONNECT_AUTO":
        notificationData.setContent("车辆已被主动断开连接");
        startForegroundNotification(service, notificationData);
        break;
      case "com.quariria.vck.alive.service.ACTION_DISCONNECT_MANUAL":
        // The service stops only when no VIN remains. Broadcasts for the remaining VINs continue.
        // The stored set follows, so a restart does not reload the removed VIN.
        vins.remove(vin);
        saveVins(service, vins);
        if (vins.isEmpty()) {
          service.stopSelf();
        }
        break;
      case "com.quariria.vck.alive.service.RESTART_BY_SYSTEM":
        notificationData.setContent("正在运行...");
        startForegroundNotification(service, notificationData);
        // Resumes the broadcast loop for the VINs loaded from storage.
        scheduleBroadcast();
        break;
      default:
        ActionLogger.error(KeepAliveManager.class, "get unknown action, kill service");
        service.stopSelf();
        break;
    }
  }
}
