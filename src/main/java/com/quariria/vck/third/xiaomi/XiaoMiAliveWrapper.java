/*
 * Runs a foreground service that asks the Xiaomi nearby-scan service to watch for registered BLE
 * MAC addresses, then wakes the app by broadcast when one is seen. The MAC is registered through
 * XiaoMiClient, and both MAC-to-VIN and VIN-to-MAC are saved in private preferences. A found
 * device arrives either through NearbyScanReceiver or as a StartType 1 start intent carrying a
 * ScanResult. In both cases the VIN is looked up by MAC, and a non-empty VIN triggers the awake
 * broadcast. init must run before the receiver path can broadcast, because it supplies the context
 * and preferences that onDeviceFound reads.
 */
package com.quariria.vck.third.xiaomi;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.quariria.vck.alive.data.NotificationData;
import com.quariria.vck.alive.notification.NotificationFactory;
import com.quariria.vck.alive.util.ActionLogger;
import com.quariria.vck.third.DeviceBean;
import com.xiaomi.mms.nearby.discovery.NearbyScanCallback;

import java.lang.ref.WeakReference;

public class XiaoMiAliveWrapper extends Service {

    private static final String TAG = "xiaomi";

    /**
     * Set by setService from onCreate and cleared in onDestroy, so getService returns null before
     * the service is created and after it is destroyed.
     */
    private static XiaoMiAliveWrapper mInstance;

    public static synchronized XiaoMiAliveWrapper getService() {
        return mInstance;
    }

    /**
     * A null argument is ignored, so this can only set the instance; onDestroy clears the field
     * directly instead.
     */
    private static synchronized void setService(XiaoMiAliveWrapper instance) {
        if (instance == null) {
            return;
        }
        mInstance = instance;
    }


    /**
     * Client action handed to the Xiaomi service together with the MAC in setNearbyScanConfig.
     */
    private static final String CLIENT_ACTION = "android.intent.action.XiaomiAliveWrapper";
    private final static String CHANNEL_ID  = "core_logic_id";
    private final static String CHANNEL_NAME  = "core_logic_name";

    /**
     * Values of the StartType extra read in onStartCommand: 1 brings a ScanResult under
     * DEVICE_EXTRA_NAME, and 2 brings a ConnectedDevice string that is only logged.
     */
    private static final int START_TYPE_SCAN = 1;
    private static final String DEVICE_EXTRA_NAME = "ScanResult";
    private static final int START_TYPE_CONNECTION = 2;


    public static final String KEY_TO_CONNECT_BLE_MAC = "com.quariria.vck.alive.service.EXTRA_CONNECTION_BLE_MAC";
    public static final String KEY_TO_CONNECT_VIN = "com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN";
    public static final String KEY_XIAOMI= "com.quariria.vck.alive.service.key.xiaomi";

    /**
     * Preferences file with two entries per registered device, VIN to MAC and MAC to VIN;
     * unregistering blanks both to empty strings.
     */
    private static final String REGISTER_STATE = "XIAOMI_REGISTER_STATE";
    /**
     * Context passed to init, used for the receiver's broadcast and for opening preferences lazily
     * when mSp is still null.
     */
    private WeakReference<Context> weakReference;

    private String packageName;
    // 小米SDK操作类
    private XiaoMiClient apiManager;

    /**
     * Created once in onCreate and passed on every registerConfig; XiaoMiClient relays the system
     * scan callbacks to it.
     */
    private NearbyScanCallback mScanReceiver;

    private SharedPreferences mSp;

    private class NearbyScanReceiver extends NearbyScanCallback {
        @Override
        public void onScanStart() {
            ActionLogger.logDebug(TAG,"onScanStart");
        }

        @Override
        public void onScanStop() {
            ActionLogger.logDebug(TAG,"onScanStop");
        }



        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ActionLogger.logDebug(TAG,"onDeviceFound");
            if (device == null || device.getAddress() == null){
                return;
            }

            // An empty default or an entry blanked by unRegisterConfig both count as not
            // registered, so no broadcast is sent.
            String vin = mSp.getString(device.getAddress(), "");
            if(!TextUtils.isEmpty(vin)) {
                // Broadcasts through the init context rather than the service; if init never ran
                // or that context was collected, the event is dropped.
                if (weakReference != null && weakReference.get() != null) {
                    Intent intent = generateAwakeIntent(device.getAddress(), vin);
                    weakReference.get().sendBroadcast(intent);
                }
            }
        }
    }
    

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        super.onCreate();
        ActionLogger.logDebug(TAG,"onCreate");
        NotificationData notification = new NotificationData();
        notification.setNotificationId(1000);
        notification.setTitle("小米拉活");
        notification.setContent("正在运行……");
        // Called in onCreate because init starts this service with startForegroundService, which
        // obliges the service to enter the foreground soon after; the id 1000 matches the
        // notification data.
        startForeground(1000, NotificationFactory.getInstance().build(this,notification));

        setService(this);
        // XiaoMiClient binds asynchronously, so right after creation its binder may still be null
        // and registerConfig returns false until the connection arrives.
        apiManager = XiaoMiClient.getInstance(this);

        mScanReceiver = new NearbyScanReceiver();
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public void init(Context context) {
        // Needs API 26 for startForegroundService; the context it stores is the one used later for
        // broadcasts and preferences.
        weakReference = new WeakReference<>(context);
        packageName = context.getPackageName();
        mSp = context.getSharedPreferences(REGISTER_STATE, MODE_PRIVATE);
        context.startForegroundService(new Intent(context, XiaoMiAliveWrapper.class));
        ActionLogger.logDebug(TAG,"初始化成功 ");
    }

    /**
     * Both branches do the same thing, except that a null apiManager is first re-fetched from the
     * singleton. The method returns true only when the Xiaomi service answers status 0, and only
     * then stores the mappings. For example, VIN V1 and MAC M1 store V1 to M1 and M1 to V1.
     */
    public boolean registerConfig(DeviceBean deviceBean) {
        ActionLogger.logDebug(TAG,"deviceBean ===> "+deviceBean.toString());

        boolean registerConfig = false;
        if(apiManager != null) {
            // The service receives XiaoMiClient's forwarding stub; mScanReceiver is kept as the
            // client that the stub relays to.
            registerConfig = apiManager.setNearbyScanConfig(mScanReceiver, deviceBean.macAddress, CLIENT_ACTION);
            ActionLogger.logDebug(TAG,"registerConfig ===> "+registerConfig);
            if(registerConfig){
                if(mSp == null && weakReference != null){
                    mSp = weakReference.get().getSharedPreferences(REGISTER_STATE, MODE_PRIVATE);
                }
                 mSp.edit().putString(deviceBean.vin, deviceBean.macAddress).putString(deviceBean.macAddress,deviceBean.vin).apply();
                ActionLogger.logDebug(TAG,"save registerConfig success ");
            }
        }else{
            apiManager = XiaoMiClient.getInstance(this);

            registerConfig = apiManager.setNearbyScanConfig(mScanReceiver, deviceBean.macAddress, CLIENT_ACTION);
            ActionLogger.logDebug(TAG,"registerConfig ===> "+registerConfig);
            if(registerConfig){
                if(mSp == null && weakReference != null){
                    mSp = weakReference.get().getSharedPreferences(REGISTER_STATE, MODE_PRIVATE);
                }
                mSp.edit().putString(deviceBean.vin, deviceBean.macAddress).putString(deviceBean.macAddress,deviceBean.vin).apply();
                ActionLogger.logDebug(TAG,"save registerConfig success  ");
            }
        }

        return registerConfig;
    }

    /**
     * clearNearbyScanConfig takes no MAC, so the whole scan config on the Xiaomi side is cleared;
     * locally only this device's two entries are blanked.
     */
    public boolean unRegisterConfig(DeviceBean deviceBean) {
        boolean clearConfig = false;
        if(apiManager != null) {
            clearConfig = apiManager.clearNearbyScanConfig();
            ActionLogger.logDebug(TAG,"xiaomi unRegisterConfig ===> "+clearConfig );
            if(clearConfig){
                if(mSp == null && weakReference != null){
                    mSp = weakReference.get().getSharedPreferences(REGISTER_STATE, MODE_PRIVATE);
                }
                // Writes empty strings instead of removing the keys; every lookup uses
                // TextUtils.isEmpty, so an empty value reads as unregistered.
                mSp.edit().putString(deviceBean.vin, "").
                        putString(deviceBean.macAddress,"").apply();
                ActionLogger.logDebug(TAG,"xiaomi unRegisterConfig success ");
            }
        }else{
            apiManager = XiaoMiClient.getInstance(this);

            clearConfig = apiManager.clearNearbyScanConfig();
            if(clearConfig){
                if(mSp == null && weakReference != null){
                    mSp = weakReference.get().getSharedPreferences(REGISTER_STATE, MODE_PRIVATE);
                }
                mSp.edit().putString(deviceBean.vin, "").
                        putString(deviceBean.macAddress,"").apply();
            }
            ActionLogger.logDebug(TAG,"xiaomi unRegisterConfig ===> "+clearConfig);
        }

        return clearConfig;
    }


    /**
     * True when the MAC maps to a non-empty VIN; reads mSp, which init or an earlier successful
     * registration opens.
     */
    public boolean hasIssuedRegister(String macAddress) {
        return !TextUtils.isEmpty(mSp.getString(macAddress, ""));
    }


    public void clearUp() {
        if(apiManager != null) {
            ActionLogger.logDebug(TAG, "clearUp");
            // XiaoMiClient.clearUp clears both configs, unbinds and resets its singleton, but this
            // wrapper still holds the old client reference afterwards.
            apiManager.clearUp();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionLogger.logDebug(TAG,"onDestroy");

        apiManager.clearUp();

        // Cleared directly because setService ignores null.
        mInstance=null;
    }

    /**
     * The broadcast is limited to this app's package. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach
     * the package's receivers even while the app is in the stopped state. Receivers get the MAC,
     * the VIN, the xiaomi flag and actionType 1.
     */
    private Intent generateAwakeIntent(String address, String vin) {
        Intent intent = new Intent();
        //设置要启动的包名
        intent.setPackage(getPackageName());
        //设置intent的 FLAG
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_TO_CONNECT_BLE_MAC, address);
        intent.putExtra(KEY_TO_CONNECT_VIN, vin);
        intent.putExtra(KEY_XIAOMI, true);
        intent.setAction("com.quariria.vck.alive.service.ACTION_VEHICLE_BUSINESS");
        intent.putExtra("actionType", 1);
        return intent;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ActionLogger.logDebug(TAG,"onStartCommand  intent===>"+intent);
        if(intent != null){
            // A missing StartType gives 0, which matches neither type and falls through to the
            // final return.
            int type = intent.getIntExtra("StartType",0);
            ActionLogger.debug(TAG  + "  type ===>"+type);
            if(type == START_TYPE_SCAN){
                ScanResult scanResult = intent.getParcelableExtra(DEVICE_EXTRA_NAME);

                // Opens the preferences from the service's own context instead of mSp, so this
                // lookup works even if init never ran in this process.
                String vin = getSharedPreferences(REGISTER_STATE, Context.MODE_PRIVATE).getString(scanResult.getDevice().getAddress(),"");
                ActionLogger.debug(TAG + "  扫描到设备："+scanResult.getDevice().getAddress() + "获取到的vin号是 ===>"+vin);

                if(!TextUtils.isEmpty(vin)){
                    Intent awakeIntent = generateAwakeIntent(scanResult.getDevice().getAddress(),vin);
                    sendBroadcast(awakeIntent);
                    ActionLogger.debug(TAG + " 重连广播已发送 ");
                    return START_NOT_STICKY;
                }


            }else if(type == START_TYPE_CONNECTION){
                String connectedDevice = intent.getStringExtra("ConnectedDevice");
                ActionLogger.debug(TAG  + "  connectedDevice： "+connectedDevice);
            }

        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service with a
        // null intent after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
