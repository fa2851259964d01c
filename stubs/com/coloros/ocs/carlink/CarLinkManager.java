/*
 * Stand-in for the CarLink SDK's key manager (OPPO phones only). It keeps the keys bound on this
 * phone: a bound key is found until it is unbound, and a scan result that its filters match is
 * reported to the registered callbacks. Binding needs CarLink's init to be complete.
 * The phone checks come from android.os.Build and the Bluetooth adapter.
 */
package com.coloros.ocs.carlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.coloros.ocs.carlink.key.ICarKeyCallback;

import java.util.ArrayList;
import java.util.List;

public class CarLinkManager {

    private static CarLinkManager instance = new CarLinkManager();

    private final List<BluetoothKey> boundKeys = new ArrayList<>();
    private final List<ICarKeyCallback> callbacks = new ArrayList<>();

    public static CarLinkManager getInstance() {
        return instance;
    }

    public static boolean isPhoneOPPO() {
        return "oppo".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * A Bluetooth key needs a Bluetooth adapter on the phone.
     */
    public static boolean isSupportedBluetoothKey() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public void registerCallback(ICarKeyCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Binds the key, replacing one with the same company and car id. The second argument is not
     * used by this stand-in.
     */
    public boolean notifyBluetoothKeyBindResult(BluetoothKey key, boolean flag) {
        if (!CarLink.isInitComplete()) {
            return false;
        }
        notifyBluetoothKeyUnBind(key);
        boundKeys.add(key);
        return true;
    }

    public boolean notifyBluetoothKeyUnBind(BluetoothKey key) {
        return boundKeys.removeIf(key::isSameKey);
    }

    public boolean isBluetoothKeyExist(BluetoothKey key) {
        return boundKeys.stream().anyMatch(key::isSameKey);
    }

    /**
     * What the phone's scanner does with a scan result: each bound key one of whose filters
     * matches it is reported to every registered callback as a found car.
     */
    public void onScanResult(ScanResult result) {
        for (BluetoothKey key : new ArrayList<>(boundKeys)) {
            if (key.getScanFilterList().stream().anyMatch(filter -> filter.matches(result))) {
                for (ICarKeyCallback callback : callbacks) {
                    callback.onCarFound(result, key);
                }
            }
        }
    }
}
