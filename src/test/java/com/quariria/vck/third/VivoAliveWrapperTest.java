/*
 * Robolectric tests of VivoAliveWrapper: registering and unregistering a scan config looked up by
 * VIN, matching the brand, and the found-device callback that wakes the app. init runs in setUp
 * before the bean's fields are filled.
 */
package com.quariria.vck.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.quariria.vck.third.vivo.VivoAliveWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VivoAliveWrapperTest {

  private Application app;
  private final VivoAliveWrapper wrapper = new VivoAliveWrapper();
  private final DeviceBean bean = new DeviceBean();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    wrapper.init(app);
    bean.macAddress = "AA:BB:CC:DD:EE:02";
    bean.serviceUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    bean.vin = "LVIN0000000000002";
  }

  @Test
  public void registrationFollowsTheDetectorsAnswer() {
    // Registration succeeds for a valid MAC and is reported by hasIssuedRegister(vin) until
    // unregistered. A malformed MAC makes registerConfig return false and leaves nothing
    // registered.
    assertTrue(wrapper.registerConfig(bean));
    assertTrue(wrapper.hasIssuedRegister(bean.vin));
    assertTrue(wrapper.unRegisterConfig(bean));
    assertFalse(wrapper.hasIssuedRegister(bean.vin));

    bean.macAddress = "not a mac";
    assertFalse(wrapper.registerConfig(bean));
    assertFalse(wrapper.hasIssuedRegister(bean.vin));
  }

  @Test
  public void vivoBrandMatchesInAnyCase() {
    // The brand is compared without regard to case, so the upper-case string matches and another
    // brand does not.
    ShadowBuild.setBrand("VIVO");
    assertTrue(wrapper.isVivoPhone());
    ShadowBuild.setBrand("OPPO");
    assertFalse(wrapper.isVivoPhone());
  }

  @Test
  public void foundDeviceWakesTheAppOnlyWhenItIsTheScannedOne() throws Exception {
    BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bean.macAddress);
    BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:99");
    // One ScanResult from the car is reused for both calls; only the device argument differs.
    ScanResult result = new ScanResult(car, null, -60, 0);

    // A device whose address differs from the expected MAC sends nothing, while the car itself
    // triggers the wake-up.
    wrapper.onBleDeviceFound(other, result, bean.vin, bean.macAddress);
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    wrapper.onBleDeviceFound(car, result, bean.vin, bean.macAddress);
    WakeUps.assertSent(app, bean.macAddress, bean.vin, "key.vivo");
  }
}
