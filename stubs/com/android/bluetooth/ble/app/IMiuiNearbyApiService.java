/*
 * Stand-in for the binder interface of the Xiaomi Bluetooth service's nearby API (Xiaomi phones
 * only). Stub works in-process: asInterface finds the local object. MiuiNearbyApiService beside
 * it is a small stand-in of the service itself.
 */
package com.android.bluetooth.ble.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiuiNearbyApiService extends IInterface {

    int setNearbyScanConfig(IMiuiNearbyScanCallback callback, String deviceMac, String actionClient)
            throws RemoteException;

    boolean clearNearbyScanConfig() throws RemoteException;

    int setNearbyConnectionListenerConfig(String deviceMac, String actionClient) throws RemoteException;

    boolean clearNearbyConnectionConfig() throws RemoteException;

    abstract class Stub extends Binder implements IMiuiNearbyApiService {

        private static final String DESCRIPTOR = "com.android.bluetooth.ble.app.IMiuiNearbyApiService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMiuiNearbyApiService asInterface(IBinder binder) {
            return binder == null ? null : (IMiuiNearbyApiService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
