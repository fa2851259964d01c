/*
 * Shared check for the wrapper tests: the first broadcast the app sent must be
 * ACTION_VEHICLE_BUSINESS to the app's own package, with the BLE MAC, the VIN, a true boolean
 * under PREFIX plus the wrapper's marker, and actionType 1.
 */
package com.quariria.vck.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

/** The wake-up broadcast that each maker's wrapper sends to the app. */
final class WakeUps {

  static final String PREFIX = "com.quariria.vck.alive.service.";

  static void assertSent(Application app, String mac, String vin, String marker) {
    Intent wakeUp = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(PREFIX + "ACTION_VEHICLE_BUSINESS", wakeUp.getAction());
    assertEquals(app.getPackageName(), wakeUp.getPackage());
    assertEquals(mac, wakeUp.getStringExtra(PREFIX + "EXTRA_CONNECTION_BLE_MAC"));
    assertEquals(vin, wakeUp.getStringExtra(PREFIX + "EXTRA_CONNECTION_VIN"));
    assertTrue(wakeUp.getBooleanExtra(PREFIX + marker, false));
    assertEquals(1, wakeUp.getIntExtra("actionType", 0));
  }
}
