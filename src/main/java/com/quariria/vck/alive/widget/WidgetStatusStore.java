/*
 * Persists the widget's last VIN and a two-valued connection status in a private preferences file,
 * so widget providers can redraw after an update or restart. Statuses other than connected
 * collapse to unconnected both when saved and when read.
 */
package com.quariria.vck.alive.widget;

import android.content.Context;
import android.content.SharedPreferences;

class WidgetStatusStore {

  private static final String KEY_LAST_VIN = "last_vin";
  private static final String KEY_CONNECT_STATUS = "connect_status";
  private static final int CONNECT_STATUS_NONE = 0;
  private static final int CONNECT_STATUS_CONNECTED = 1;

  static ConnectStatus getConnectStatus(Context context) {
    int status = getPreferences(context).getInt(KEY_CONNECT_STATUS, CONNECT_STATUS_NONE);
    ConnectStatus connectStatus = ConnectStatus.UN_CONNECTED;
    switch (status) {
      // An unrecognised stored number falls through with the default label to unconnected, as does
      // the absent key, read as 0.
      default:
      case CONNECT_STATUS_NONE:
        connectStatus = ConnectStatus.UN_CONNECTED;
        break;
      case CONNECT_STATUS_CONNECTED:
        connectStatus = ConnectStatus.CONNECTED;
        break;
    }
    return connectStatus;
  }

  /**
   * Stores CONNECTED as 1 and any other status as 0.
   */
  static void saveConnectStatus(Context context, ConnectStatus status) {
    int value = status == ConnectStatus.CONNECTED ? CONNECT_STATUS_CONNECTED : CONNECT_STATUS_NONE;
    getPreferences(context).edit().putInt(KEY_CONNECT_STATUS, value).apply();
  }

  static String getLastVin(Context context) {
    // Returns an empty string before any VIN was saved, which createActionPendingIntent treats as
    // no click action.
    return getPreferences(context).getString(KEY_LAST_VIN, "");
  }

  static void saveLastVin(Context context, String vin) {
    getPreferences(context).edit().putString(KEY_LAST_VIN, vin).apply();
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("digital_key_widget.sp", Context.MODE_PRIVATE);
  }

}
