/*
 * Stand-in for the binder interface through which the Xiaomi Bluetooth service (Xiaomi phones
 * only) reports a nearby scan. Stub works in-process: asInterface finds the local object.
 */
package com.android.bluetooth.ble.app;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiuiNearbyScanCallback extends IInterface {

    void onScanStart() throws RemoteException;

    void onScanStop() throws RemoteException;

    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) throws RemoteException;

    abstract class Stub extends Binder implements IMiuiNearbyScanCallback {

        private static final String DESCRIPTOR = "com.android.bluetooth.ble.app.IMiuiNearbyScanCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMiuiNearbyScanCallback asInterface(IBinder binder) {
            return binder == null ? null : (IMiuiNearbyScanCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
