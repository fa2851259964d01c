/*
 * Process-wide singleton that registers two broadcast receivers on a context. One only logs screen
 * on, off and unlock events. The other turns Bluetooth adapter state changes into package-local
 * broadcasts: turning off is forwarded at once as a Bluetooth-off action, while reaching STATE_ON
 * is posted to a Handler and forwarded 100 ms later as a Bluetooth-open action, using the context
 * saved by register. register must run before any Bluetooth-on message is handled, and unregister
 * expects a context on which both receivers were registered.
 */
package com.quariria.vck.alive.monitor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quariria.vck.alive.util.ActionLogger;

import java.lang.ref.WeakReference;

/**
 * @desc 蓝牙开启监听
 */


public class ScreenBluetoothMonitor {

    /**
     * Created eagerly during class initialisation, so the Handler field below binds to the looper
     * of whichever thread first loads this class.
     */
    private static ScreenBluetoothMonitor instance = new ScreenBluetoothMonitor();
    // 当前的Context
    private WeakReference<Context> contextRef;
    /**
     * Only ACTION_STATE_CHANGED is acted on; ACTION_CONNECTION_STATE_CHANGED, which is also in the
     * filter, only reaches the log line.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActionLogger.debug(ScreenBluetoothMonitor.class, intent.getAction());
            // 当前是否是蓝牙状态变化的通知
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // 蓝牙状态
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // EXTRA_STATE is read with 0 as the fallback; a value that matches none of the
                // four cases does nothing.
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        ActionLogger.debug(ScreenBluetoothMonitor.class, "BluetoothAdapter.STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // 延迟发送蓝牙开启的广播
                        ActionLogger.debug(ScreenBluetoothMonitor.class, "BluetoothAdapter.STATE_ON");
                        // what 257 is the tag handleMessage checks, and obj carries the action to
                        // broadcast; for example, STATE_ON received at time t sends the open
                        // broadcast at about t plus 100 ms.
                        Message message = new Message();
                        message.what = 257;
                        message.obj = "com.quariria.vck.alive.service.ACTION_BLUETOOTH_OPEN";
                        handler.sendMessageDelayed(message, 100);
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Turning off is sent immediately using the receiver's own context rather
                        // than the saved one; STATE_OFF itself sends nothing.
                        sendAction(context, "com.quariria.vck.alive.service.ACTION_BLUETOOTH_OFF");
                        ActionLogger.debug(ScreenBluetoothMonitor.class, "BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        ActionLogger.debug(ScreenBluetoothMonitor.class, "BluetoothAdapter.STATE_OFF");
                        break;

                }
            }
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null or empty actions return early, which also keeps the string switch below from
            // throwing on a null action.
            if (TextUtils.isEmpty(intent.getAction())) return;
            // 屏幕相关的回调，仅记录日志
            ActionLogger.debug(ScreenBluetoothMonitor.class, intent.getAction());

            // All three cases are empty, so screen events have no effect beyond the log line
            // above.
            switch (intent.getAction()) {

                // 屏幕打开的回调
                case Intent.ACTION_SCREEN_ON:
                    break;
                // 屏幕关闭
                case Intent.ACTION_SCREEN_OFF:
                    break;
                // 屏幕解锁
                case Intent.ACTION_USER_PRESENT:
                    break;

            }
        }
    };

    private ScreenBluetoothMonitor() {
    }

    public static ScreenBluetoothMonitor getInstance() {
        return instance;
    }

    /**
     * Returning false lets Handler.handleMessage run after this callback, which has no override
     * here.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 257) {
                if (msg.obj instanceof String) {
                    // Skips sending when the registered context has already been
                    // garbage-collected.
                    if (contextRef.get() != null) {
                        sendAction(contextRef.get(), (String) msg.obj);
                    }
                }
            }
            return false;
        }
    });

    private void sendAction(Context context, String action) {
        // setPackage limits this implicit intent so that only receivers inside this app get it.
        Intent intent = new Intent(action);
        // 必须限定包名内广播
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void register(Context context) {
        ActionLogger.debug(ScreenBluetoothMonitor.class, "register Receiver start...");
        // The context is held weakly so the monitor does not keep it alive; the delayed
        // Bluetooth-on broadcast uses it.
        this.contextRef = new WeakReference<Context>(context);
        // 屏幕相关提示
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Priority only changes delivery order for ordered broadcasts.
        screenFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(screenReceiver, screenFilter);
        // 蓝牙开启关闭的提示
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    /**
     * Both receivers are always non-null fields, so both unregister calls run; unregisterReceiver
     * throws IllegalArgumentException for a receiver not registered on this context.
     */
    public void unregister(Context context) {
        if (null != screenReceiver) {
            context.unregisterReceiver(screenReceiver);
        }
        if (null != bluetoothReceiver) {
            context.unregisterReceiver(bluetoothReceiver);
        }
    }

}
