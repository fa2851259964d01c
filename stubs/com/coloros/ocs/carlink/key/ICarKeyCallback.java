/*
 * Stand-in for the CarLink SDK's car key callback (OPPO phones only): the phone reports a key's
 * state, a confirmed unlock, and a found car through it.
 */
package com.coloros.ocs.carlink.key;

import android.bluetooth.le.ScanResult;

import com.coloros.ocs.carlink.BluetoothKey;

public interface ICarKeyCallback {

    void onGetBluetoothKeyState(BluetoothKey bluetoothKey, int state);

    void onUserConfirmedUnlock(BluetoothKey bluetoothKey);

    void onCarFound(ScanResult scanResult, BluetoothKey bluetoothKey);
}
