/*
 * Robolectric tests that drive DigitalKeyService only through AliveKeeper's static calls and check
 * what Android would see: the foreground notification, its text after each event, broadcasts sent
 * to the app, self-stops and registered receivers. Each test begins with newProcess, which drops
 * the cached singletons while stored settings survive, so newProcess followed by a null-intent
 * onStartCommand models a restart by the system. start and update route the queued start intent
 * into one ServiceController, which creates the service on the first delivery only, then idle the
 * main looper. Timed wake-ups are checked by advancing the main looper's clock.
 */
package com.quariria.vck.alive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.quariria.vck.alive.AliveKeeper;
import com.quariria.vck.alive.R;
import com.quariria.vck.alive.config.AliveConfig;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DigitalKeyServiceTest {

  /**
   * Action names and extra keys are this prefix plus a suffix, e.g. PREFIX +
   * "ACTION_START_CONNECT".
   */
  static final String PREFIX = "com.quariria.vck.alive.service.";
  static final String VIN = "LVIN0000000000001";

  private Application app;
  private ServiceController<DigitalKeyService> controller;
  /**
   * Grows with every delivery, so each startCommand carries a new start id.
   */
  private int startId;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    newProcess();
  }

  /** A new app process: no singleton keeps what came before, the stored settings stay. */
  private void newProcess() {
    // Drops the cached AliveConfig; keepAliveSwitchIsOnByDefaultAndPersists shows that stored
    // values still come back afterwards.
    ReflectionHelpers.setStaticField(AliveConfig.class, "instance", null);
    // Puts in a fresh KeepAliveManager; callConstructor reaches the constructor even when it is
    // not public.
    ReflectionHelpers.setStaticField(KeepAliveManager.class, "instance",
        ReflectionHelpers.callConstructor(KeepAliveManager.class));
    // A null controller makes the next deliver build and create a new service.
    controller = null;
  }

  /** AliveKeeper starts the service; Android creates it once and hands it each start. */
  private DigitalKeyService start(String action, String vin) {
    AliveKeeper.startMainService(app, PREFIX + action, vin);
    // getNextStartedService pops the start intent the shadow application recorded, and deliver
    // hands it to the service.
    deliver(shadowOf(app).getNextStartedService());
    return controller.get();
  }

  /** Whether updateMainService sent a start, which is then delivered. */
  private boolean update(String action, String vin) {
    AliveKeeper.updateMainService(app, PREFIX + action, vin);
    // Null means updateMainService sent nothing; before markRunning this is the expected result.
    Intent intent = shadowOf(app).getNextStartedService();
    if (intent != null) {
      deliver(intent);
    }
    return intent != null;
  }

  private void deliver(Intent intent) {
    // Android creates a service once per process, and later starts only reach onStartCommand.
    if (controller == null) {
      controller = Robolectric.buildService(DigitalKeyService.class, intent).create();
    }
    // withIntent swaps in this start's intent, so onStartCommand sees its action and VIN; the
    // flags are 0.
    controller.withIntent(intent).startCommand(0, ++startId);
    // Runs work the start posted to the main looper before the test reads any results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void markRunning() {
    // Makes the shadow ActivityManager list DigitalKeyService as running, which updateMainService
    // needs before it sends anything.
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, DigitalKeyService.class);
    shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
  }

  private void idleFor(int millis) {
    // Moves the paused looper's clock forward and runs the delayed messages that fall due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private List<Intent> sent(String action) {
    // Returns every broadcast sent since the test began, not just new ones, so counts only grow
    // during a test.
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> action.equals(i.getAction()))
        .collect(Collectors.toList());
  }

  private Notification notification() {
    // Reads the notification from the latest startForeground call on the current service instance.
    return shadowOf(controller.get()).getLastForegroundNotification();
  }

  private String text() {
    // Throws if the notification carries no content text.
    return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  private List<Intent> wakeUps() {
    return sent(PREFIX + "ACTION_VEHICLE_BUSINESS");
  }

  @Test
  public void startPostsTheConfiguredForegroundNotification() {
    // The color is configured before start, so the first notification already carries it.
    AliveKeeper.configAliveNotificationColor(app, "#1E88E5");
    DigitalKeyService service = start("ACTION_START_CONNECT", VIN);

    assertEquals(1024, shadowOf(service).getLastForegroundNotificationId());
    Notification n = notification();
    assertEquals("数字钥匙", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(R.drawable.ic_dk_notification, n.getSmallIcon().getResId());
    assertEquals(Color.parseColor("#1E88E5"), n.color);
    assertEquals("com.quariria.notification.channel", n.getChannelId());
    assertEquals("com.quariria.notification.ACTION",
        shadowOf(n.contentIntent).getSavedIntent().getAction());
    assertEquals("准备连接车辆 - " + VIN, text());
    assertEquals("DigitalKey", n.getGroup());
    assertTrue((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
  }

  @Test
  public void onlyASevenCharacterColourIsApplied() {
    // Three-digit shorthand is ignored and the color stays COLOR_DEFAULT, while the
    // seven-character "#1E88E5" above was applied.
    AliveKeeper.configAliveNotificationColor(app, "#F00");
    start("ACTION_START_CONNECT", VIN);
    assertEquals(Notification.COLOR_DEFAULT, notification().color);
  }

  @Test
  public void nothingStartsWhileNotificationsAreOff() {
    // With notifications reported as disabled, startMainService sends no start intent at all.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    AliveKeeper.startMainService(app, PREFIX + "ACTION_START_CONNECT", VIN);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void eachEventChangesTheNotificationText() {
    // Before any start and markRunning, an update sends nothing.
    assertFalse(update("ACTION_CONNECT_FAILED", VIN));
    start("ACTION_START_CONNECT", VIN);
    markRunning();
    // Each row pairs an action with the exact text it must leave; of these, only success appends
    // the VIN.
    String[][] events = {
        {"ACTION_CONNECT_FAILED", "车辆连接失败"},
        {"ACTION_CONNECT_SUCCESS", "车辆已连接 - " + VIN},
        {"ACTION_DISCONNECT_AUTO", "车辆已被主动断开连接"},
        {"ACTION_BLUETOOTH_OFF", "手机蓝牙已关闭"},
        {"ACTION_BLUETOOTH_OPEN", "手机蓝牙已打开"},
    };
    for (String[] event : events) {
      assertTrue(update(event[0], VIN));
      assertEquals(event[1], text());
    }
  }

  @Test
  public void configChangesReachTheRunningService() {
    start("ACTION_START_CONNECT", VIN);
    markRunning();
    // These config calls happen while the service runs, and one update afterwards must carry all
    // of them: id 7, the new title, red, the other icon, and group Keys posted as a non-summary.
    AliveKeeper.configAliveNotificationTitle(app, "New title");
    AliveKeeper.configAliveNotificationColor(app, "#FF0000");
    AliveKeeper.configAliveNotificationIconResId(app, R.drawable.ic_widget_connect_btn);
    AliveKeeper.configAliveNotificationId(app, 7);
    AliveKeeper.configAliveNotificationGroupInfo(app, "Keys", false);
    update("ACTION_CONNECT_FAILED", VIN);

    Notification n = notification();
    assertEquals(7, shadowOf(controller.get()).getLastForegroundNotificationId());
    assertEquals("New title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(Color.RED, n.color);
    assertEquals(R.drawable.ic_widget_connect_btn, n.getSmallIcon().getResId());
    assertEquals("Keys", n.getGroup());
    assertEquals(0, n.flags & Notification.FLAG_GROUP_SUMMARY);
  }

  @Test
  public void connectedVinIsWokenEveryTwentySecondsWhileBluetoothIsOn() {
    start("ACTION_CONNECT_SUCCESS", VIN);
    // A CONNECT_SUCCESS start also saves the VIN in AliveConfig's vehicle list.
    assertTrue(AliveConfig.getInstance(app).getVehicleVins().contains(VIN));
    // Worked timing: there is no wake-up at 19 s, and the first one arrives once the clock reaches
    // 20 s.
    idleFor(19_000);
    assertTrue(wakeUps().isEmpty());
    idleFor(1_000);
    Intent wakeUp = wakeUps().get(0);
    assertEquals(app.getPackageName(), wakeUp.getPackage());
    assertEquals(VIN, wakeUp.getStringExtra(PREFIX + "EXTRA_CONNECTION_VIN"));
    assertEquals(1, wakeUp.getIntExtra("actionType", 0));

    // With Bluetooth off, another 60 s brings no wake-up, so the count stays at 1. Turning it on
    // sends one at once, without advancing the clock, so the count becomes 2.
    start("ACTION_BLUETOOTH_OFF", VIN);
    idleFor(60_000);
    assertEquals(1, wakeUps().size());
    start("ACTION_BLUETOOTH_OPEN", VIN);
    assertEquals(2, wakeUps().size());
  }

  @Test
  public void restartBySystemReloadsTheSavedVinsAndResumes() {
    start("ACTION_CONNECT_SUCCESS", VIN);
    // Destroy, start a new process and create a service without an intent, then start it with a
    // null intent, as a restart by the system delivers it.
    controller.destroy();
    newProcess();
    controller = Robolectric.buildService(DigitalKeyService.class).create();
    controller.get().onStartCommand(null, 0, 1);

    // With no action the text falls back to the running text, and the saved VIN is still woken 20
    // s later.
    assertEquals("正在运行...", text());
    idleFor(20_000);
    assertEquals(VIN, wakeUps().get(0).getStringExtra(PREFIX + "EXTRA_CONNECTION_VIN"));
  }

  @Test
  public void serviceStopsItselfWithoutVinOrOnUnknownActionOrLastManualDisconnect() {
    // Three self-stop cases follow: a null VIN, an unknown action, and a manual disconnect of the
    // last saved VIN. Disconnecting one of two VINs keeps the service up, and the timer then wakes
    // only the other one.
    assertTrue(shadowOf(start("ACTION_START_CONNECT", null)).isStoppedBySelf());
    newProcess();
    assertTrue(shadowOf(start("NO_SUCH_ACTION", VIN)).isStoppedBySelf());
    newProcess();
    start("ACTION_CONNECT_SUCCESS", VIN);
    start("ACTION_CONNECT_SUCCESS", "LVIN0000000000002");
    assertFalse(shadowOf(start("ACTION_DISCONNECT_MANUAL", VIN)).isStoppedBySelf());
    idleFor(20_000);
    assertEquals("LVIN0000000000002", wakeUps().get(0).getStringExtra(PREFIX + "EXTRA_CONNECTION_VIN"));
    assertTrue(shadowOf(start("ACTION_DISCONNECT_MANUAL", "LVIN0000000000002")).isStoppedBySelf());
  }

  @Test
  public void manuallyDisconnectedVinIsNotReloadedAfterARestart() {
    start("ACTION_CONNECT_SUCCESS", VIN);
    // The manual disconnect removes the VIN from what is saved, so the restarted service finds
    // none, stops itself and never wakes anything.
    start("ACTION_DISCONNECT_MANUAL", VIN);
    controller.destroy();
    newProcess();
    controller = Robolectric.buildService(DigitalKeyService.class).create();
    controller.get().onStartCommand(null, 0, 1);

    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    idleFor(20_000);
    assertTrue(wakeUps().isEmpty());
  }

  @Test
  public void stopStopsTheServiceAndDestroyUnregistersTheMonitor() {
    start("ACTION_START_CONNECT", VIN);
    Intent bluetooth = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
    // Starting the service registers a receiver for Bluetooth state changes.
    assertFalse(shadowOf(app).getReceiversForIntent(bluetooth).isEmpty());
    // stopMainService stops DigitalKeyService, and its destruction must then unregister both the
    // Bluetooth and the screen-on receivers.
    AliveKeeper.stopMainService(app);
    assertEquals(DigitalKeyService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    controller.destroy();
    assertTrue(shadowOf(app).getReceiversForIntent(bluetooth).isEmpty());
    assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
  }

  @Test
  public void keepAliveSwitchIsOnByDefaultAndPersists() {
    // Keep-alive defaults to on; a stored false is still read back after newProcess.
    assertTrue(AliveKeeper.isSupportKeepAlive(app));
    AliveKeeper.setSupportKeepAlive(app, false);
    newProcess();
    assertFalse(AliveKeeper.isSupportKeepAlive(app));
  }

  @Test
  public void bluetoothStateBroadcastsReachTheApp() {
    start("ACTION_START_CONNECT", VIN);
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    // Idling runs only the messages already due, so the STATE_ON event is not yet forwarded; 100
    // ms later ACTION_BLUETOOTH_OPEN appears, sent to the app's own package.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(sent(PREFIX + "ACTION_BLUETOOTH_OPEN").isEmpty());
    idleFor(100);
    assertEquals(app.getPackageName(), sent(PREFIX + "ACTION_BLUETOOTH_OPEN").get(0).getPackage());

    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
    // STATE_TURNING_OFF is forwarded as ACTION_BLUETOOTH_OFF at once, with no delay.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getPackageName(), sent(PREFIX + "ACTION_BLUETOOTH_OFF").get(0).getPackage());
  }
}
