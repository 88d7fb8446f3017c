package com.bravovel.predatorclockwidget;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows R.layout.chart and keeps no state; nothing else happens here.
 */
public class ChartActivity extends Activity {
  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.chart);
  }
}
