/*
 * Robolectric tests of BaseWidgetProvider through a minimal subclass, CarKeyWidget, bound to a
 * widget created on the shadow AppWidgetManager. Each broadcast goes to a new provider instance,
 * so any status that lasts across calls must live outside the receiver. Tests read the button's
 * text from the widget view and click it to see which ACTION_VEHICLE_BUSINESS broadcast it sends.
 * Two more tests check that the configure activity and the job service are declared and behave as
 * expected.
 */
package com.quariria.vck.alive.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.quariria.vck.alive.R;
import com.quariria.vck.alive.todo.JobSchedulerService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

  static final String PREFIX = "com.quariria.vck.alive.service.";
  static final String VIN = "LVIN0000000000001";

  /** The app's part: its component and the library's layout. */
  public static class CarKeyWidget extends BaseWidgetProvider {
    @Override
    public ComponentName getWidgetComponent(Context context) {
      return new ComponentName(context, CarKeyWidget.class);
    }

    @Override
    public RemoteViews createRemoteViews(Context context) {
      return new RemoteViews(context.getPackageName(), R.layout.widget_digital_key);
    }
  }

  private Application app;
  private int widgetId;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // createWidget inflates the layout for the provider and returns the id that button() reads.
    widgetId = shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(CarKeyWidget.class, R.layout.widget_digital_key);
  }

  /** Android hands each broadcast to a new receiver. */
  private void receive(String action, String vin) {
    // The VIN travels in PREFIX + EXTRA_CONNECTION_VIN and may be null.
    new CarKeyWidget().onReceive(app, new Intent(action)
        .putExtra(PREFIX + "EXTRA_CONNECTION_VIN", vin));
  }

  private TextView button() {
    // Casting to TextView requires the layout's root view to be the button itself.
    return (TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
  }

  private String text() {
    return button().getText().toString();
  }

  /** The broadcasts that a click on the button sends. */
  private List<Intent> click() {
    // Clears old broadcasts so that only this click's broadcasts come back.
    shadowOf(app).clearBroadcastIntents();
    button().performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> (PREFIX + "ACTION_VEHICLE_BUSINESS").equals(i.getAction()))
        .collect(Collectors.toList());
  }

  private void assertClickSends(int actionType) {
    // Checks only the first wake-up: it must go to the app's own package and carry the VIN and the
    // expected actionType.
    Intent sent = click().get(0);
    assertEquals(app.getPackageName(), sent.getPackage());
    assertEquals(VIN, sent.getStringExtra(PREFIX + "EXTRA_CONNECTION_VIN"));
    assertEquals(actionType, sent.getIntExtra("actionType", 0));
  }

  @Test
  public void eventsDrawTheButtonAndItsClick() {
    // While connecting, the button shows its connecting text and a click sends nothing.
    receive(PREFIX + "ACTION_START_CONNECT", VIN);
    assertEquals("正在连接", text());
    assertTrue(click().isEmpty());

    receive(PREFIX + "ACTION_CONNECT_SUCCESS", VIN);
    assertEquals("一键断开", text());
    // Once connected, a click sends actionType 2.
    assertClickSends(2);

    // Each ending event after a success brings back the connect text, and a click then sends
    // actionType 1; the action name serves as the assertion message.
    for (String ended : new String[] {"ACTION_CONNECT_FAILED", "ACTION_DISCONNECT_AUTO",
        "ACTION_DISCONNECT_MANUAL", "ACTION_BLUETOOTH_OFF"}) {
      receive(PREFIX + "ACTION_CONNECT_SUCCESS", VIN);
      receive(PREFIX + ended, VIN);
      assertEquals(ended, "一键连车", text());
      assertClickSends(1);
    }

    // An unrelated action leaves the button as it was.
    receive("com.example.UNRELATED", VIN);
    assertEquals("一键连车", text());
  }

  @Test
  public void withoutAnyVinTheButtonHasNoClick() {
    // Without any VIN the connect text appears, but a click sends nothing.
    receive(PREFIX + "ACTION_CONNECT_FAILED", null);
    assertEquals("一键连车", text());
    assertTrue(click().isEmpty());
  }

  @Test
  public void updateAndBluetoothOnRedrawTheStoredStatus() {
    // Trace: success stores CONNECTED, and START_CONNECT only redraws as connecting.
    // APPWIDGET_UPDATE then redraws from the stored status and shows the disconnect text, and
    // BLUETOOTH_OPEN with no VIN does the same. After a manual disconnect both show the connect
    // text instead.
    receive(PREFIX + "ACTION_CONNECT_SUCCESS", VIN);
    receive(PREFIX + "ACTION_START_CONNECT", VIN);
    new CarKeyWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    assertEquals("一键断开", text());
    receive(PREFIX + "ACTION_START_CONNECT", VIN);
    receive(PREFIX + "ACTION_BLUETOOTH_OPEN", null);
    assertEquals("一键断开", text());

    receive(PREFIX + "ACTION_DISCONNECT_MANUAL", VIN);
    receive(PREFIX + "ACTION_START_CONNECT", VIN);
    receive(PREFIX + "ACTION_BLUETOOTH_OPEN", null);
    assertEquals("一键连车", text());
  }

  @Test
  public void configureActivityIsDeclaredAndFinishesAtOnce() {
    // Limited to the app's package, so only its own configure activity can match.
    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName());
    assertEquals(WidgetConfigureActivity.class.getName(),
        app.getPackageManager().queryIntentActivities(configure, 0).get(0).activityInfo.name);
    // Created with the configure intent, the activity is already finishing after onCreate.
    assertTrue(Robolectric.buildActivity(WidgetConfigureActivity.class, configure).create().get().isFinishing());
  }

  @Test
  public void jobServiceIsAcceptedAndKeepsItsJobRunning() throws PackageManager.NameNotFoundException {
    ComponentName component = new ComponentName(app, JobSchedulerService.class);
    // JobScheduler accepts only a job service guarded by BIND_JOB_SERVICE; with that permission,
    // scheduling succeeds.
    assertEquals("android.permission.BIND_JOB_SERVICE",
        app.getPackageManager().getServiceInfo(component, 0).permission);
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    assertEquals(JobScheduler.RESULT_SUCCESS,
        scheduler.schedule(new JobInfo.Builder(1, component).setMinimumLatency(1000).build()));
    ServiceController<JobSchedulerService> controller = Robolectric.buildService(JobSchedulerService.class).create();
    // onStartJob returning true means the job is still running after the call returns.
    assertTrue(controller.get().onStartJob(null));
  }
}
