/*
 * Registers vehicles with the CarLink SDK's BLE detector and wakes this app when the detector
 * reports one. init stores a weak Context, the package name and a private SharedPreferences file,
 * then hands this object to the SDK as the detector. registerConfig and unRegisterConfig pass a
 * BleConfig to the base class and record, per VIN in those preferences, whether registration is in
 * place; hasIssuedRegister reads that record back. onBleDeviceFound broadcasts an awake intent to
 * this app's package when the scanned and reported devices share an address. init must run before
 * registerConfig, unRegisterConfig or hasIssuedRegister, since they dereference mSp.
 */
package com.quariria.vck.third.vivo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quariria.vck.alive.util.ActionLogger;
import com.quariria.vck.third.DeviceBean;
import com.vivo.car.networking.sdk.CarLinkSDK;
import com.vivo.car.networking.sdk.nearby.api.ble.AbsBleDetector;
import com.vivo.car.networking.sdk.nearby.api.ble.BleConfig;

import java.lang.ref.WeakReference;

public class VivoAliveWrapper extends AbsBleDetector {

    public WeakReference<Context> weakReference;
    /**
     * Name of the preferences file; each key in it is a VIN mapped to its last recorded
     * registration result.
     */
    private static final String REGISTER_STATE = "REGISTER_STATE";
    public String packageName;
    private SharedPreferences mSp;
    public final static String KEY_VIVO = "com.quariria.vck.alive.service.key.vivo";
    public final static String KEY_TO_CONNECT_VIN = "com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN";
    public final static String KEY_TO_CONNECT_BLE_MAC = "com.quariria.vck.alive.service.EXTRA_CONNECTION_BLE_MAC";


    /**
     * Same shape as the awake intent in OppoAliveWrapper, but it carries KEY_VIVO as its marker
     * extra.
     */
    private Intent generateAwakeIntent(String mac, String vin) {
        Intent intentDeep = new Intent();
        intentDeep.setPackage(packageName);
        intentDeep.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intentDeep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentDeep.putExtra(KEY_TO_CONNECT_BLE_MAC, mac);
        intentDeep.putExtra(KEY_TO_CONNECT_VIN, vin);
        intentDeep.putExtra(KEY_VIVO, true);
        intentDeep.setAction("com.quariria.vck.alive.service.ACTION_VEHICLE_BUSINESS");
        intentDeep.putExtra("actionType", 1);
        return intentDeep;
    }

    public void init(Context context) {
        ActionLogger.debug("vivo alvie wrapper: init vivo sdk");
        this.weakReference = new WeakReference<Context>(context);
        this.packageName = context.getPackageName();
        mSp = context.getSharedPreferences(REGISTER_STATE, Context.MODE_PRIVATE);
        CarLinkSDK.getInstance().initBleDetector(this);
    }

    /**
     * The VIN becomes carUUID, with the service UUID, the MAC and a fixed custom tag. The result
     * is stored under the VIN whatever it is, so a failed call replaces an earlier true with
     * false. A null bean throws NullPointerException, and so does a call made before init.
     */
    public boolean registerConfig(DeviceBean bean) {
        BleConfig bleConfig = new BleConfig();
        bleConfig.carUUID = bean.vin;
        bleConfig.UUID = bean.serviceUUID;
        bleConfig.MAC = bean.macAddress;
        bleConfig.custom = "quariria";
        ActionLogger.debug("registerConfig Ble " + bean.toString());

        boolean result = super.registerConfig(weakReference.get(), bleConfig);
        ActionLogger.debug("registerConfig Ble " + result);
        mSp.edit().putBoolean(bean.vin, result).apply();
        return result;

    }

    /**
     * Reports only the locally stored flag, with no query to the SDK; a VIN never registered reads
     * as false.
     */
    public boolean hasIssuedRegister(String vin) {
        boolean result = mSp.getBoolean(vin, false);
        ActionLogger.debug("isRegisterConfig Ble " + result);
        return result;
    }


    /**
     * Unregistering sends only the VIN as carUUID; the stored flag is cleared only on success, so
     * after a failed call hasIssuedRegister still returns true.
     */
    public boolean unRegisterConfig(DeviceBean bean) {
        BleConfig bleConfig = new BleConfig();
        bleConfig.carUUID = bean.vin;
        ActionLogger.debug("unregisterConfig Ble " + bean.toString());

        boolean result = super.unregisterConfig(weakReference.get(), bleConfig);
        ActionLogger.debug("unregisterConfig Ble " + result);

        if (result) {
            mSp.edit().putBoolean(bean.vin, false).apply();
        }
        return result;
    }

    public boolean isVivoPhone() {
        // Lower-cases Build.BRAND and then compares it exactly, so a brand string containing any
        // other text fails the check.
        String brand = Build.BRAND.toLowerCase();
        ActionLogger.debug("the phone is " + brand);
        return TextUtils.equals(brand, "vivo");
    }

    @Override
    public void onBleDeviceFound(BluetoothDevice scanDevice, ScanResult result, String vin, String macAddress) throws
            RemoteException {

        ActionLogger.error("vivo alive wrapper：onCarFound:" + result.getDevice().toString());
        if (scanDevice != null && scanDevice.getAddress() != null) {
            if (result != null && result.getDevice() != null) {
                // Only wake up when the found device matches the scanned one
                if (scanDevice.getAddress().equals(result.getDevice().getAddress())) {
                    // The intent carries the vin and macAddress arguments given by the SDK;
                    // nothing is sent if the Context has been collected or init never ran.
                    Intent intentDeep = generateAwakeIntent(macAddress, vin);
                    if (null != weakReference && weakReference.get() != null) {
                        weakReference.get().sendBroadcast(intentDeep);
                    }

                }
            }
        }
    }
}
