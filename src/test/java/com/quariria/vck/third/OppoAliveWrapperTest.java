/*
 * Robolectric tests of OppoAliveWrapper against the CarLink classes: init, binding and unbinding
 * of a DeviceBean, gating by brand, a scan result that wakes the app, and the jump to the wallet.
 * setUp resets the library's static state and sets the brand string the wrapper accepts, so each
 * test starts uninitialised with no bound key.
 */
package com.quariria.vck.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.coloros.ocs.carlink.CarLink;
import com.coloros.ocs.carlink.CarLinkManager;
import com.quariria.vck.third.oppo.OppoAliveWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OppoAliveWrapperTest {

  private Application app;
  /**
   * JUnit builds a new test object for each method, so these never carry state across tests; only
   * the library's statics do, hence the reset.
   */
  private final OppoAliveWrapper wrapper = new OppoAliveWrapper();
  private final DeviceBean bean = new DeviceBean();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // a new phone: no SDK init, no bound key
    ReflectionHelpers.setStaticField(CarLink.class, "initComplete", false);
    // A newly constructed CarLinkManager replaces the singleton and drops any bound device.
    ReflectionHelpers.setStaticField(CarLinkManager.class, "instance",
        ReflectionHelpers.callConstructor(CarLinkManager.class));
    ShadowBuild.setBrand("OPPO");
    bean.macAddress = "AA:BB:CC:DD:EE:01";
    bean.serviceUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    bean.companyId = "quariria";
    bean.vin = "LVIN0000000000001";
  }

  @Test
  public void initThenBindAndUnbindOnAnOppoPhone() {
    assertFalse(wrapper.isInitComplete());
    wrapper.init(app);
    assertTrue(wrapper.isInitComplete());
    assertTrue(wrapper.bindDevice(bean));
    // isIssuedCard looks a key up by company id and VIN, and is true only between bind and unbind.
    assertTrue(wrapper.isIssuedCard("quariria", bean.vin));
    assertTrue(wrapper.unbindDevice(bean));
    assertFalse(wrapper.isIssuedCard("quariria", bean.vin));
  }

  @Test
  public void anotherBrandIsNotSupportedAndBindsNothing() {
    // Under another brand init still runs, but support, binding and the card lookup all report
    // false.
    ShadowBuild.setBrand("Xiaomi");
    wrapper.init(app);
    assertFalse(wrapper.isSupportAlive());
    assertFalse(wrapper.bindDevice(bean));
    assertFalse(wrapper.isIssuedCard("quariria", bean.vin));
  }

  @Test
  public void foundCarOfABoundKeyWakesTheApp() {
    wrapper.init(app);
    wrapper.bindDevice(bean);
    // the car advertises the bound service UUID 0xFFF0
    ScanRecord record = ScanRecord.parseFromBytes(new byte[] {3, 3, (byte) 0xF0, (byte) 0xFF});
    // Builds a ScanResult with RSSI -60 and timestamp 0 from the bound MAC; feeding it to the
    // manager's scan callback must send the wake-up.
    ScanResult result = new ScanResult(
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bean.macAddress), record, -60, 0);
    CarLinkManager.getInstance().onScanResult(result);

    WakeUps.assertSent(app, bean.macAddress, bean.vin, "key.oppo");
  }

  @Test
  public void forwardToWalletOpensTheKeyCard() {
    wrapper.init(app);
    // forwardToWallet starts an activity whose action and extras name the key card for this VIN.
    wrapper.forwardToWallet(bean.vin);
    Intent wallet = shadowOf(app).getNextStartedActivity();
    assertEquals("com.nearme.wallet.key.KEY_DETAIL_ACTIVITY", wallet.getAction());
    assertEquals(bean.vin, wallet.getStringExtra("KEY_CAR_ID"));
    assertEquals("add", wallet.getStringExtra("KEY_ACTION"));
    assertEquals("6", wallet.getStringExtra("CARD_TYPE"));
  }
}
