/*
 * Stand-in for the vivo SDK's BLE detector (vivo phones only). It keeps the registered configs by
 * car UUID; a config is accepted from a detector handed to CarLinkSDK.initBleDetector, with a
 * context, a car UUID and a valid MAC. The phone calls onBleDeviceFound when it finds a car.
 */
package com.vivo.car.networking.sdk.nearby.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.vivo.car.networking.sdk.CarLinkSDK;

import java.util.HashMap;
import java.util.Map;

public abstract class AbsBleDetector {

    private final Map<String, BleConfig> configs = new HashMap<>();

    public boolean registerConfig(Context context, BleConfig config) {
        if (context == null || !CarLinkSDK.getInstance().isBleDetector(this)
                || TextUtils.isEmpty(config.carUUID) || !BluetoothAdapter.checkBluetoothAddress(config.MAC)) {
            return false;
        }
        configs.put(config.carUUID, config);
        return true;
    }

    public boolean unregisterConfig(Context context, BleConfig config) {
        return context != null && configs.remove(config.carUUID) != null;
    }

    public abstract void onBleDeviceFound(BluetoothDevice scanDevice, ScanResult result, String vin,
            String macAddress) throws RemoteException;
}
