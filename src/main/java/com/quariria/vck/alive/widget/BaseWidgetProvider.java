/*
 * Base app-widget provider that turns connection broadcasts into one connect/disconnect button on
 * every instance of the subclass's widget. onReceive maps each known action to a ConnectStatus and
 * stores the VIN and lasting statuses through WidgetStatusStore. updateWidgets then picks text,
 * icon and click intent for that status, and onUpdate redraws from the stored status. Subclasses
 * supply the widget component and a fresh layout.
 */
package com.quariria.vck.alive.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.quariria.vck.alive.R;
import com.quariria.vck.alive.util.ActionLogger;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

  public abstract ComponentName getWidgetComponent(Context context);

  public abstract RemoteViews createRemoteViews(Context context);

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    // Redraws from the last stored lasting status; a connecting state is never stored, so a
    // refresh shows the state before it.
    updateWidgets(context, appWidgetManager, WidgetStatusStore.getConnectStatus(context));
  }

  private void updateWidgets(@NonNull Context context,
      @NonNull AppWidgetManager appWidgetManager, @NonNull ConnectStatus status) {
    // Targets every instance of the subclass's component, not only the ids passed to onUpdate.
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getWidgetComponent(context));
    String desc = "";
    int drawableRes = R.drawable.ic_widget_connect_btn;
    PendingIntent pendingIntent = null;
    switch (status) {
      case UN_CONNECTED:
        desc = "一键连车";
        drawableRes = R.drawable.ic_widget_connect_btn;
        // Tapping while unconnected sends a connect request for the stored VIN.
        pendingIntent = createActionPendingIntent(context, true);
        break;
      case CONNECT_ING:
        desc = "正在连接";
        drawableRes = R.drawable.ic_widget_connect_ing_btn;
        // Null clears the click action, so taps do nothing while a change is in progress.
        pendingIntent = null;
        break;
      case CONNECTED:
        desc = "一键断开";
        drawableRes = R.drawable.ic_widget_disconnect_btn;
        pendingIntent = createActionPendingIntent(context, false);
        break;
      case DIS_CONNECT_ING:
        drawableRes = R.drawable.ic_widget_connect_ing_btn;
        desc = "正在断开";
        pendingIntent = null;
        break;
      // Any other status, such as UNKNOWN, leaves desc empty, and the early return below skips the
      // redraw.
      default:
        break;
    }
    if (TextUtils.isEmpty(desc)) {
      return;
    }
    for (int appWidgetId : appWidgetIds) {
      // The per-widget try keeps one failing update from stopping the rest.
      try {
        // A new RemoteViews per widget, so actions do not pile up across widgets.
        RemoteViews remoteViews = createRemoteViews(context);
        remoteViews.setTextViewText(R.id.widget_connect_btn, desc);
        remoteViews.setTextViewCompoundDrawables(R.id.widget_connect_btn, 0, drawableRes, 0, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_connect_btn, pendingIntent);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
      } catch (Exception e) {
        e.printStackTrace();
        ActionLogger.error(BaseWidgetProvider.class, "update widget error @" + appWidgetId);
      }
    }
  }

  /**
   * With no stored VIN there is no click intent and the button does nothing. connect true builds
   * connect; false builds disconnect.
   */
  private PendingIntent createActionPendingIntent(Context context, boolean connect) {
    String vin = WidgetStatusStore.getLastVin(context);
    if (TextUtils.isEmpty(vin)) {
      return null;
    }
    Intent intent;
    if (connect) {
      intent = createConnectIntent(context, vin);
    } else {
      intent = createDisconnectIntent(context, vin);
    }
    // Connect and disconnect intents share action, package and request code 0, so they resolve to
    // one PendingIntent; FLAG_UPDATE_CURRENT rewrites its extras with the latest actionType and
    // VIN.
    return PendingIntent
        .getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Same wake intent KeepAliveManager sends, with actionType 1; the disconnect variant differs
   * only in actionType 2.
   */
  private Intent createConnectIntent(Context context, String vin) {
    if (TextUtils.isEmpty(vin)) {
      ActionLogger.error(BaseWidgetProvider.class, "生成连接车辆的Intent参数有误");
      return null;
    }
    Intent intent = new Intent();
    intent.setPackage(context.getPackageName());
    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN", vin);
    intent.putExtra("actionType", 1);
    intent.setAction("com.quariria.vck.alive.service.ACTION_VEHICLE_BUSINESS");
    return intent;
  }

  private Intent createDisconnectIntent(Context context, String vin) {
    if (TextUtils.isEmpty(vin)) {
      ActionLogger.error(BaseWidgetProvider.class, "生成连接车辆的Intent参数有误");
      return null;
    }
    Intent intent = new Intent();
    intent.setPackage(context.getPackageName());
    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN", vin);
    intent.putExtra("actionType", 2);
    intent.setAction("com.quariria.vck.alive.service.ACTION_VEHICLE_BUSINESS");
    return intent;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Runs first so standard widget broadcasts still reach onUpdate even when the checks below
    // return early.
    super.onReceive(context, intent);
    ComponentName component = getWidgetComponent(context);
    RemoteViews remoteViews = createRemoteViews(context);
    // Both hooks must return non-null; the views built here only serve this check.
    if (component == null || remoteViews == null) {
      return;
    }
    if (intent == null || TextUtils.isEmpty(intent.getAction())) {
      return;
    }
    String action = intent.getAction();
    String vin = intent.getStringExtra("com.quariria.vck.alive.service.EXTRA_CONNECTION_VIN");
    // Any action carrying a VIN updates the stored one, even an action mapped to no status.
    if (!TextUtils.isEmpty(vin)) {
      WidgetStatusStore.saveLastVin(context, vin);
    }
    ConnectStatus status = ConnectStatus.UNKNOWN;
    switch (action) {
      case "com.quariria.vck.alive.service.ACTION_START_CONNECT":
        status = ConnectStatus.CONNECT_ING;
        break;
      case "com.quariria.vck.alive.service.ACTION_CONNECT_SUCCESS":
        status = ConnectStatus.CONNECTED;
        break;
      case "com.quariria.vck.alive.service.ACTION_CONNECT_FAILED":
        status = ConnectStatus.UN_CONNECTED;
        break;
      case "com.quariria.vck.alive.service.ACTION_DISCONNECT_AUTO":
        status = ConnectStatus.UN_CONNECTED;
        break;
      case "com.quariria.vck.alive.service.ACTION_BLUETOOTH_OFF":
        status = ConnectStatus.UN_CONNECTED;
        break;
      case "com.quariria.vck.alive.service.ACTION_BLUETOOTH_OPEN":
        // Bluetooth on restores the last stored status instead of changing it.
        status = WidgetStatusStore.getConnectStatus(context);
        break;
      case "com.quariria.vck.alive.service.ACTION_DISCONNECT_MANUAL":
        status = ConnectStatus.UN_CONNECTED;
        break;
      default:
        break;
    }
    // Unmapped actions change nothing.
    if (status == ConnectStatus.UNKNOWN) {
      return;
    }
    // Remembered for onUpdate and Bluetooth on; connecting is not a lasting status.
    if (status != ConnectStatus.CONNECT_ING) {
      WidgetStatusStore.saveConnectStatus(context, status);
    }
    updateWidgets(context, AppWidgetManager.getInstance(context), status);
  }
}
