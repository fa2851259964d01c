/*
 * Stand-in for the Xiaomi nearby SDK's scan callback (Xiaomi phones only): what an app overrides
 * to hear of a nearby scan.
 */
package com.xiaomi.mms.nearby.discovery;

import android.bluetooth.BluetoothDevice;

public abstract class NearbyScanCallback {

    public void onScanStart() {
    }

    public void onScanStop() {
    }

    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }
}
