/*
 * Configuration activity that only logs its creation and finishes at once, so it shows no
 * interface and collects no settings.
 */
package com.quariria.vck.alive.widget;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.quariria.vck.alive.util.ActionLogger;

public class WidgetConfigureActivity extends AppCompatActivity {

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionLogger.debug(this, "WidgetConfigureActivity onCreate");
    finish();
  }
}
