/*
 * Connects the app's vehicle records to the CarLink car-key SDK. init stores a weak Context and
 * the package name, then initialises CarLink and registers this object for its callbacks.
 * bindDevice and unbindDevice turn a DeviceBean into a BluetoothKey and return the SDK's result,
 * but return false without calling the SDK when isSupportAlive fails or the bean is null. When the
 * SDK reports a found car, onCarFound broadcasts an awake intent, built from the key's address and
 * car id, to this app's own package. forwardToWallet starts the key-detail activity to add a key,
 * and nothing is started or broadcast until init has stored the Context.
 */
package com.quariria.vck.third.oppo;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.coloros.ocs.carlink.BluetoothKey;
import com.coloros.ocs.carlink.CarLink;
import com.coloros.ocs.carlink.CarLinkManager;
import com.coloros.ocs.carlink.ICallback;
import com.coloros.ocs.carlink.key.ICarKeyCallback;
import com.google.gson.Gson;
import com.quariria.vck.alive.util.ActionLogger;
import com.quariria.vck.third.DeviceBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OppoAliveWrapper implements ICallback, ICarKeyCallback {

    /**
     * Held weakly so the wrapper does not keep the Context alive; every use checks get() for null
     * because the Context may already be collected.
     */
    public WeakReference<Context> weakReference;

    /**
     * Set by init and used as the target package of awake intents, so those broadcasts go only to
     * this app's components.
     */
    public String packageName;
    /**
     * Extra keys for the car's VIN and MAC in awake intents; VivoAliveWrapper declares identical
     * strings.
     */
    public final static String KEY_TO_CONNECT_VIN = "com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN";
    public final static String KEY_TO_CONNECT_BLE_MAC = "com.quariria.vck.alive.service.EXTRA_CONNECTION_BLE_MAC";

    /**
     * Boolean extra, always set to true in awake intents built here, marking them as coming from
     * this wrapper.
     */
    public final static String KEY_OPPO = "com.quariria.vck.alive.service.key.oppo";

    /**
     * Activity action that forwardToWallet starts.
     */
    public final static String ACTION_VIEW_KEY_CARD_DETAIL = "com.nearme.wallet.key.KEY_DETAIL_ACTIVITY";

    /**
     * 请求参数KEY
     */
    private static final String EXTRA_KEY_ACTION = "KEY_ACTION";
    /**
     * 请求跳转的车钥匙 add添加
     */
    private static final String VALUE_ACTION_EDIT = "add";
    /**
     * EXTRA_CAR_ID
     */
    private static final String EXTRA_CAR_ID = "KEY_CAR_ID";

    /**
     * 车钥匙卡类型
     */
    public final static String EXTRA_CARD_TYPE = "CARD_TYPE";
    /**
     * 车钥匙卡类型标识
     */
    public final static String VALUE_CARD_TYPE_BLUETOOTH_CAR_KEY = "6";


    /**
     * The Context and package name are stored before the SDK calls, so they are set even if
     * CarLink.init throws; an exception from init or from callback registration is only logged,
     * and isInitComplete then reports the SDK's state.
     */
    public void init(Context context) {
        ActionLogger.debug("oppo alvie wrapper: init oppo sdk");
        this.weakReference = new WeakReference<Context>(context);
        this.packageName = context.getPackageName();
        try {
            CarLink.init(context, 1, this);
            CarLinkManager.getInstance().registerCallback(this);
        } catch (Exception e) {
            ActionLogger.debug(e.toString());
        }
    }

    public boolean bindDevice(DeviceBean bean) {
        if (!isSupportAlive()) {
            return false;
        }
        if (null == bean) {
            return false;
        }
        ActionLogger.debug("oppo alvie wrapper:  bindDevice:" + new Gson().toJson(bean));

        // A single filter that requires both the bean's MAC and its service UUID, so only that
        // car's advertisement matches; ParcelUuid.fromString throws if serviceUUID is not a valid
        // UUID string.
        final ArrayList<ScanFilter> scanFilterList = new ArrayList<ScanFilter>();
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        scanFilterBuilder.setDeviceAddress(bean.macAddress);
        scanFilterBuilder.setServiceUuid(ParcelUuid.fromString(bean.serviceUUID));
        scanFilterList.add(scanFilterBuilder.build());


        BluetoothKey.Builder bluetoothKeyBuilder = new BluetoothKey.Builder();
        bluetoothKeyBuilder.setAddress(bean.macAddress);
        bluetoothKeyBuilder.setCompanyId(bean.companyId);
        bluetoothKeyBuilder.setCarId(bean.vin);
        bluetoothKeyBuilder.setScanFilterList(scanFilterList);
        boolean bound = CarLinkManager.getInstance().notifyBluetoothKeyBindResult(bluetoothKeyBuilder.build(), false);
        ActionLogger.debug("oppo alvie wrapper: bind state:" + bound);

        return bound;
    }

    /**
     * Same guards as bindDevice; the key carries only MAC, company id and VIN, with no scan
     * filters.
     */
    public boolean unbindDevice(DeviceBean bean) {
        if (!isSupportAlive()) {
            return false;
        }
        if (null == bean) {
            return false;
        }
        ActionLogger.debug("oppo alvie wrapper:  unBindDevice:" + new Gson().toJson(bean));

        BluetoothKey.Builder bluetoothKeyBuilder = new BluetoothKey.Builder();
        bluetoothKeyBuilder.setAddress(bean.macAddress);
        bluetoothKeyBuilder.setCompanyId(bean.companyId);
        bluetoothKeyBuilder.setCarId(bean.vin);
        boolean unbound = CarLinkManager.getInstance().notifyBluetoothKeyUnBind(bluetoothKeyBuilder.build());
        ActionLogger.debug("oppo alvie wrapper: unbind state:" + unbound);

        return unbound;
    }

    /**
     * Reads the SDK's own flag, so a call to init that threw leaves this false.
     */
    public boolean isInitComplete() {
        boolean initComplete = CarLink.isInitComplete();
        ActionLogger.debug("oppo alvie wrapper: is init complete state:" + initComplete);
        return initComplete;
    }

    /**
     * Both checks must pass; bindDevice and unbindDevice act only when this is true.
     */
    public boolean isSupportAlive() {
        boolean result = CarLinkManager.isPhoneOPPO() && CarLinkManager.isSupportedBluetoothKey();
        ActionLogger.debug("oppo alvie wrapper: is support alive state:" + result);

        return result;
    }

    /**
     * Checks only the phone, without the bluetooth-key capability test that isSupportAlive adds.
     */
    public boolean isOppoPhone() {
        boolean phoneOPPO = CarLinkManager.isPhoneOPPO();
        ActionLogger.debug("oppo alvie wrapper: is oppo phone:" + phoneOPPO);

        return phoneOPPO;
    }

    /**
     * Checks whether a bluetooth key for the given company and car id exists.
     */
    public boolean isIssuedCard(String companyId, String cardId) {
        // The lookup key is built from company id and car id alone, with no address set; the
        // cardId argument is used as the car id.
        BluetoothKey.Builder bluetoothKeyBuilder = new BluetoothKey.Builder();
        bluetoothKeyBuilder.setCompanyId(companyId);
        bluetoothKeyBuilder.setCarId(cardId);
        boolean state = CarLinkManager.getInstance().isBluetoothKeyExist(bluetoothKeyBuilder.build());
        ActionLogger.debug("oppo alvie wrapper: isBluetoothKeyExist:" + state + " cardID:" + cardId + " companyId:" + companyId);
        return state;
    }


    /**
     * OPPO的Alive转发车钥匙发卡给OPPO钱包
     *
     * @param vin
     */
    public void forwardToWallet(String vin) {
        // The extras ask the target activity to add a bluetooth car key for this VIN.
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored Context need not be an Activity, and
        // startActivity throws ActivityNotFoundException when no installed activity handles the
        // action.
        Intent intent = new Intent();
        intent.setAction(ACTION_VIEW_KEY_CARD_DETAIL);
        intent.putExtra(EXTRA_CAR_ID, vin);
        intent.putExtra(EXTRA_KEY_ACTION, VALUE_ACTION_EDIT);
        intent.putExtra(EXTRA_CARD_TYPE, VALUE_CARD_TYPE_BLUETOOTH_CAR_KEY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (null != weakReference && weakReference.get() != null) {
            weakReference.get().startActivity(intent);
        }
    }

    /**
     * Builds the broadcast sent from onCarFound; FLAG_INCLUDE_STOPPED_PACKAGES lets it reach this
     * app even when the app is in the stopped state, and the extras carry MAC, VIN, the KEY_OPPO
     * marker and actionType 1.
     */
    private Intent generateAwakeIntent(String mac, String vin) {
        Intent intentDeep = new Intent();
        intentDeep.setPackage(packageName);
        intentDeep.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intentDeep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentDeep.putExtra(KEY_TO_CONNECT_BLE_MAC, mac);
        intentDeep.putExtra(KEY_TO_CONNECT_VIN, vin);
        intentDeep.putExtra(KEY_OPPO, true);
        intentDeep.setAction("com.quariria.vck.alive.service.ACTION_VEHICLE_BUSINESS");
        intentDeep.putExtra("actionType", 1);
        return intentDeep;
    }

    /**
     * Only logs; callers learn of completion through isInitComplete.
     */
    @Override
    public void onSdkInitComplete() {
        ActionLogger.error("oppo alive wrapper：onSdkInitComplete");

    }

    /**
     * Key-state and unlock-confirmation callbacks take no action here.
     */
    @Override
    public void onGetBluetoothKeyState(BluetoothKey bluetoothKey, int state) {

    }

    @Override
    public void onUserConfirmedUnlock(BluetoothKey bluetoothKey) {

    }


    /**
     * Connection and error callbacks only log; the error code passed to onError is not recorded.
     */
    public void onServiceConnected() {
        ActionLogger.error("oppo alvie wrapper：onServiceConnected");
    }

    public void onServiceDisconnected() {
        ActionLogger.error("oppo alvie wrapper：onServiceDisconnected");

    }

    public void onError(int code, String msg) {
        ActionLogger.error("oppo alvie wrapper：onError errorMsg:" + msg);
    }

    @Override
    public void onCarFound(ScanResult scanResult, BluetoothKey bluetoothKey) {
        ActionLogger.error("oppo alive wrapper：onCarFound:" + scanResult.getDevice().toString());
        // The awake intent is sent only when the key has a car id and the scan result has a
        // device; it uses the key's stored address and car id, not the scanned device's address.
        if (bluetoothKey != null && bluetoothKey.getCarId() != null) {
            if (scanResult != null && scanResult.getDevice() != null) {
                Intent intentDeep = generateAwakeIntent(bluetoothKey.getAddress(), bluetoothKey.getCarId());
                if (null != weakReference && weakReference.get() != null) {
                    weakReference.get().sendBroadcast(intentDeep);
                }
            }

        }
    }
}
