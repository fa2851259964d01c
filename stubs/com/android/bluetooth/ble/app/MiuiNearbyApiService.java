/*
 * Stand-in for the Xiaomi Bluetooth service's nearby API (Xiaomi phones only), to be served for
 * the bind intent that XiaoMiClient sends. It keeps the scan config and callback it is given and
 * clears them; onDeviceFound is what its scanner does when it sees a device: a device with the
 * configured MAC is reported to the callback.
 */
package com.android.bluetooth.ble.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

import com.xiaomi.mms.nearby.StatusCode;

public class MiuiNearbyApiService extends IMiuiNearbyApiService.Stub {

    private IMiuiNearbyScanCallback scanCallback;
    private String scanMac;
    private String connectionMac;

    @Override
    public int setNearbyScanConfig(IMiuiNearbyScanCallback callback, String deviceMac, String actionClient) {
        if (callback == null || !BluetoothAdapter.checkBluetoothAddress(deviceMac)) {
            return StatusCode.INVALID_ARGUMENT;
        }
        scanCallback = callback;
        scanMac = deviceMac;
        return StatusCode.SUCCESS;
    }

    @Override
    public boolean clearNearbyScanConfig() {
        boolean configured = scanMac != null;
        scanCallback = null;
        scanMac = null;
        return configured;
    }

    @Override
    public int setNearbyConnectionListenerConfig(String deviceMac, String actionClient) {
        if (!BluetoothAdapter.checkBluetoothAddress(deviceMac)) {
            return StatusCode.INVALID_ARGUMENT;
        }
        connectionMac = deviceMac;
        return StatusCode.SUCCESS;
    }

    @Override
    public boolean clearNearbyConnectionConfig() {
        boolean configured = connectionMac != null;
        connectionMac = null;
        return configured;
    }

    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) throws RemoteException {
        if (scanCallback != null && device.getAddress().equalsIgnoreCase(scanMac)) {
            scanCallback.onDeviceFound(device, rssi, scanRecord);
        }
    }
}
