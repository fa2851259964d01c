/*
 * Wraps the Xiaomi Bluetooth nearby AIDL service as a lazily created process-wide singleton, bound
 * by action and package when it is constructed. Binding is asynchronous: until onServiceConnected
 * stores the binder, every config call returns false. Scan events from the remote service land on
 * one ForwardingScanCallback stub, which relays them to the NearbyScanCallback last passed to
 * setNearbyScanConfig. clearUp clears the remote configs, unbinds and resets the singleton, so the
 * next getInstance builds and binds a fresh client.
 */
package com.quariria.vck.third.xiaomi;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.bluetooth.ble.app.IMiuiNearbyApiService;
import com.android.bluetooth.ble.app.IMiuiNearbyScanCallback;
import com.quariria.vck.alive.util.ActionLogger;
import com.xiaomi.mms.nearby.StatusCode;
import com.xiaomi.mms.nearby.discovery.NearbyScanCallback;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class XiaoMiClient {

    private final static String TAG = "XiaoMiClient";
    private final static boolean DEBUG = true;

    private static final String SERVER_PACKAGE = "com.xiaomi.bluetooth";
    private static final String SERVER_ACTION = "miui.bluetooth.mible.MiuiNearbyApiService";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed client
     * to other threads.
     */
    private static volatile XiaoMiClient mInstance;


    /**
     * Only the first caller's context is kept and used for binding; contexts passed on later calls
     * are ignored until clearUp resets the singleton.
     */
    public static  XiaoMiClient getInstance(Context context) {
        if(mInstance == null) {
            synchronized (XiaoMiClient.class) {
                if (mInstance == null) {
                    mInstance = new XiaoMiClient(context);
                }
            }
        }
        return mInstance;
    }

    private Context mContext;
    private IMiuiNearbyApiService mApiService;
    private ForwardingScanCallback mScanCallback;

    private final Collection<NearbyScanCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * A single relay target, replaced by each setNearbyScanConfig and set to null by
     * clearNearbyScanConfig.
     */
    private NearbyScanCallback mCallbackClient;

    private XiaoMiClient(Context context) {

        ActionLogger.logDebug(TAG," construct ");
        this.mContext = context;
        // Only requests the bind; mApiService stays null until onServiceConnected runs.
        bindNearbyService();
        mScanCallback = new ForwardingScanCallback();
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ActionLogger.logDebug(TAG,"onServiceConnected: ");
            // Turns the raw binder into the AIDL proxy used by all config calls; it also recreates
            // the stub if a disconnect dropped it.
            mApiService = IMiuiNearbyApiService.Stub.asInterface(service);
            if (mScanCallback == null) {
                mScanCallback = new ForwardingScanCallback();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // When the remote process dies, the binder and the forwarding stub are both dropped,
            // and config calls return false until the system reconnects, which restores both.
            ActionLogger.logDebug(TAG,"onServiceDisconnected: ");
            if (mApiService != null) {
                mApiService = null;
                mScanCallback = null;
            }
        }
    };

    /**
     * Failure is only logged; if bindService returns false, no connection callback follows and
     * every config call keeps returning false.
     */
    private void bindNearbyService() {
        try {
            Intent intent = new Intent();
            intent.setAction(SERVER_ACTION);
            intent.setPackage(SERVER_PACKAGE);
            // BIND_AUTO_CREATE starts the Xiaomi service when it is not running. BIND_WAIVE_PRIORITY
            // keeps this binding from raising its scheduling or memory priority to match ours.
            boolean isBound = mContext.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
            ActionLogger.logDebug(TAG,"bind Service: " + isBound);
        } catch (Exception e) {
            ActionLogger.logError(TAG,"Exception: " + e.toString());
        }
    }

    private void unBindNearbyService() {
        try {
            ActionLogger.logDebug(TAG,"unbind Service");
            // unbindService throws when the connection is not bound, for example on a second
            // clearUp; the catch turns that into a log line.
            mContext.unbindService(connection);
        } catch (Exception e) {
            ActionLogger.logError(TAG,"Exception: " + e.toString());
        }
    }

    /**
     * 通过反射获取当前的包名
     *
     * @return 包名
     */
    private String getPackageName() {
        // Calls the hidden ActivityThread.currentPackageName through reflection and returns null
        // on any failure.
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method getPackageName = clazz.getMethod("currentPackageName");
            getPackageName.setAccessible(true);
            return (String) getPackageName.invoke(null);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears both configs while the binder is still set, then unbinds. Nulling mInstance makes the
     * next getInstance construct and bind a new client.
     */
    public void clearUp(){
        ActionLogger.logDebug(TAG,"clearUp");
        clearNearbyScanConfig();
        clearNearbyConnectionConfig();
        unBindNearbyService();
        if (mApiService != null) {
            mApiService = null;
        }
        mScanCallback = null;
        mInstance=null;
    }
    /**
     * 设置广播配置
     *
     * @param  deviceMac    配置到系统中的mac地址
     * @return true          成功，false失败
     */
    public boolean setNearbyScanConfig(NearbyScanCallback nearbyScanCallback, String deviceMac, String actionClient) {
        // The remote side gets mScanCallback, not the caller's callback; status 0 means success.
        // The caller's callback is stored even on a nonzero status, but not when the binder is
        // missing or the call throws.
        try {
            if(mApiService == null)return false;
            int state = mApiService.setNearbyScanConfig(mScanCallback, deviceMac, actionClient);
            mCallbackClient = nearbyScanCallback;
            ActionLogger.logDebug(TAG,"setNearbyScanConfig  STATE: " + StatusCode.getStatusCode(state));
            return state == 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            ActionLogger.logError(TAG,"Exception: " + e.toString());
        }
        return false;
    }

    /**
     * 清除广播配置
     *
     * @return true          成功，false失败
     */
    public boolean clearNearbyScanConfig() {
        try {
            if (mApiService != null) {
                ActionLogger.logDebug(TAG,"clearNearbyScanConfig ");
                // Drops the relay target before the remote call, so later forwarded events are
                // discarded even if clearing fails.
                mCallbackClient = null;
                return mApiService.clearNearbyScanConfig();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            ActionLogger.logError(TAG,"Exception: " + e.toString());
        }
        return false;
    }

    /**
     * Registers a connection listener for the MAC and action, with no local callback; only status
     * 0 counts as success.
     */
    public boolean setNearbyConnectionListenerConfig(String deviceMac, String actionClient) {
        try {
            if (mApiService != null) {
                ActionLogger.logDebug(TAG,"setNearbyConnectionListenerConfig ");
                int state = mApiService.setNearbyConnectionListenerConfig(deviceMac, actionClient);
                return state == 0;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            ActionLogger.logError(TAG,"Exception: " + e.toString());
        }
        return false;
    }

    /**
     * 清除监听配置
     *
     * @return true          成功，false失败
     */
    public boolean clearNearbyConnectionConfig() {
        try {
            if (mApiService != null) {
                ActionLogger.logDebug(TAG,"clearNearbyConnectionConfig ");
                return mApiService.clearNearbyConnectionConfig();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            ActionLogger.logError(TAG,"Exception: " + e.toString());
        }
        return false;
    }

    /**
     * Stub the remote service calls back into. Each method copies mCallbackClient once, so a clear
     * that runs at the same moment cannot null it between the check and the call.
     */
    private class ForwardingScanCallback extends IMiuiNearbyScanCallback.Stub {

        public void onScanStart() throws RemoteException {
            ActionLogger.logDebug(TAG,"onScanStart ");
            NearbyScanCallback client = mCallbackClient;
            if(client != null) {
                client.onScanStart();
            }
        }

        public void onScanStop() throws RemoteException {
            ActionLogger.logDebug(TAG,"onScanStop ");
            NearbyScanCallback client = mCallbackClient;
            if(client != null) {
                client.onScanStop();
            }
        }

        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) throws RemoteException {
            ActionLogger.logDebug(TAG,"onDeviceFound  rssi: " + rssi);
            NearbyScanCallback client = mCallbackClient;
            if(client != null) {
                client.onDeviceFound(device, rssi, scanRecord);
            }
        }
    }
}
