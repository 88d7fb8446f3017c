package com.bravovel.predatorclockwidget;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the four preferences Widget reads and opens Info and ChartActivity; leaving it makes
 * every widget reload them and redraw at once.
 */
public class Settings extends PreferenceActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    sendBroadcast(new Intent("com.bravovel.predatorclockwidget.UPDATE_WIDGET_SETTINGS"));
  }
}
