/*
 * Android service that forwards create, start and destroy to the KeepAliveManager singleton, which
 * holds all keep-alive state.
 */
package com.quariria.vck.alive.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class DigitalKeyService extends Service {

  public DigitalKeyService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    KeepAliveManager.getInstance().handleCommand(this, intent);
    // START_STICKY has the system recreate a killed service and redeliver a null intent, which
    // handleCommand runs as a restart.
    return Service.START_STICKY;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    KeepAliveManager.getInstance().attachService(this);
  }

  @Override
  public void onDestroy() {
    KeepAliveManager.getInstance().detachService(this);
    super.onDestroy();
  }

  public class ServiceBinder extends Binder {

  }

  private ServiceBinder mBinder = new ServiceBinder();
}
