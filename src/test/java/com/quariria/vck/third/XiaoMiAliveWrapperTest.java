/*
 * Robolectric tests of XiaoMiAliveWrapper, a service that binds a nearby-scan service through
 * XiaoMiClient and wakes the app when a registered car is found. setUp makes the shadow
 * application answer the client's bind intent with a local MiuiNearbyApiService. It then creates
 * the wrapper, idles the looper so the bind completes, and takes the live instance from
 * getService. A found device arrives either through nearbyService.onDeviceFound or through a start
 * intent that carries StartType and a ScanResult. tearDown destroys the service only if the test
 * has not already done so.
 */
package com.quariria.vck.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.android.bluetooth.ble.app.MiuiNearbyApiService;
import com.quariria.vck.third.xiaomi.XiaoMiAliveWrapper;
import com.quariria.vck.third.xiaomi.XiaoMiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class XiaoMiAliveWrapperTest {

  private Application app;
  private final MiuiNearbyApiService nearbyService = new MiuiNearbyApiService();
  private ServiceController<XiaoMiAliveWrapper> controller;
  private XiaoMiAliveWrapper wrapper;
  private final DeviceBean bean = new DeviceBean();
  private BluetoothDevice car;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // the phone's Xiaomi Bluetooth service answers the client's bind intent
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("miui.bluetooth.mible.MiuiNearbyApiService").setPackage("com.xiaomi.bluetooth"),
        new ComponentName("com.xiaomi.bluetooth", "MiuiNearbyApiService"), nearbyService);
    controller = Robolectric.buildService(XiaoMiAliveWrapper.class).create();
    // Runs the posted onServiceConnected, so the client holds the binder before any test calls it.
    shadowOf(Looper.getMainLooper()).idle();
    // getService returns the created instance and is null after destroy, as
    // clearUpAndDestroyUnbind checks.
    wrapper = XiaoMiAliveWrapper.getService();
    wrapper.init(app);
    bean.macAddress = "AA:BB:CC:DD:EE:03";
    bean.vin = "LVIN0000000000003";
    car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bean.macAddress);
  }

  @After
  public void tearDown() {
    if (XiaoMiAliveWrapper.getService() != null) {
      controller.destroy();
    }
  }

  private void assertWokenUp() {
    WakeUps.assertSent(app, bean.macAddress, bean.vin, "key.xiaomi");
  }

  @Test
  public void startsInTheForegroundAndBindsTheNearbyService() {
    // On create the service goes foreground with id 1000, appears among the started services,
    // resolves by its own action and holds one bound connection.
    assertEquals(1000, shadowOf(wrapper).getLastForegroundNotificationId());
    assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent() != null
        && XiaoMiAliveWrapper.class.getName().equals(i.getComponent().getClassName())));
    Intent clientAction = new Intent("android.intent.action.XiaomiAliveWrapper").setPackage(app.getPackageName());
    assertEquals(XiaoMiAliveWrapper.class.getName(),
        app.getPackageManager().resolveService(clientAction, 0).serviceInfo.name);
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
  }

  @Test
  public void registeredDeviceFoundByTheNearbyServiceWakesTheApp() throws Exception {
    assertTrue(wrapper.registerConfig(bean));
    // Here registration is looked up by MAC, whereas VivoAliveWrapper uses the VIN.
    assertTrue(wrapper.hasIssuedRegister(bean.macAddress));
    nearbyService.onDeviceFound(car, -60, new byte[0]);
    assertWokenUp();
  }

  @Test
  public void scanStartWakesTheAppForARegisteredDeviceOnly() {
    wrapper.registerConfig(bean);
    BluetoothDevice unknown = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:99");
    // A start with StartType 1 and a ScanResult from an unregistered device sends nothing; the
    // registered car, at start id 2, wakes the app.
    controller.withIntent(new Intent().putExtra("StartType", 1)
        .putExtra("ScanResult", new ScanResult(unknown, null, -60, 0))).startCommand(0, 1);
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    controller.withIntent(new Intent().putExtra("StartType", 1)
        .putExtra("ScanResult", new ScanResult(car, null, -60, 0))).startCommand(0, 2);
    assertWokenUp();
  }

  @Test
  public void unregisterClearsTheConfig() throws Exception {
    wrapper.registerConfig(bean);
    assertTrue(wrapper.unRegisterConfig(bean));
    assertFalse(wrapper.hasIssuedRegister(bean.macAddress));
    // After unregistering, a found event for the same car sends no broadcast.
    nearbyService.onDeviceFound(car, -60, new byte[0]);
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }

  @Test
  public void unregisterOnAServiceNotYetCreatedClearsTheConfig() {
    wrapper.registerConfig(bean);
    // get() skips create; this second, uncreated wrapper can still unregister after init, and the
    // shared registration is gone for the first wrapper too.
    XiaoMiAliveWrapper notCreated = Robolectric.buildService(XiaoMiAliveWrapper.class).get();
    notCreated.init(app);
    assertTrue(notCreated.unRegisterConfig(bean));
    assertFalse(wrapper.hasIssuedRegister(bean.macAddress));
    // already cleared by the unregister, so there is nothing left to clear
    assertFalse(nearbyService.clearNearbyScanConfig());
  }

  @Test
  public void clientStartsTheNearbyServiceWhenItIsNotRunning() {
    // After wrapper.clearUp(), getInstance(recording) binds through the ContextWrapper, which
    // records the flags. BIND_AUTO_CREATE lets that bind start the nearby service.
    wrapper.clearUp();
    int[] flags = new int[1];
    Context recording = new ContextWrapper(app) {
      @Override
      public boolean bindService(Intent service, ServiceConnection conn, int bindFlags) {
        flags[0] = bindFlags;
        return super.bindService(service, conn, bindFlags);
      }
    };
    XiaoMiClient.getInstance(recording).clearUp();
    assertTrue((flags[0] & Context.BIND_AUTO_CREATE) != 0);
  }

  @Test
  public void scanEventsArriveAgainAfterTheNearbyServiceReconnects() throws Exception {
    ComponentName name = new ComponentName("com.xiaomi.bluetooth", "MiuiNearbyApiService");
    // Takes the first bound connection. A disconnect followed by a reconnect with the same binder
    // must restore the callbacks, so a later found event still wakes the app.
    ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
    connection.onServiceDisconnected(name);
    connection.onServiceConnected(name, nearbyService);
    assertTrue(wrapper.registerConfig(bean));
    nearbyService.onDeviceFound(car, -60, new byte[0]);
    assertWokenUp();
  }

  @Test
  public void clearUpAndDestroyUnbind() {
    // clearUp unbinds the single connection, and destroy then makes getService return null.
    wrapper.clearUp();
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    controller.destroy();
    assertNull(XiaoMiAliveWrapper.getService());
  }
}
