/*
 * Runs the one JUnit test in this class from a plain `main`, handing it the command-line steps
 * through a system property because Robolectric loads the test in its own class loader. The test
 * keeps one widget id and the shadow application. After each step it drains the main looper and
 * builds one status line from the widget's current views, preferences, started activities, toasts,
 * sound playbacks and scheduled alarms. Started activities, toasts and playbacks are consumed or
 * cleared as they are printed, so each line shows only what that step caused.
 */
package com.bravovel.predatorclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Android's home screen for Robolectric, which runs only inside JUnit: places one widget,
 * lets its update alarm fire, then takes each argument in order (a view id is a tap, a number
 * that many milliseconds of waiting, "remove" the removal of the last widget) and prints what a
 * person would see and hear after each step. Not a test: `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
  private static final String[] VIEWS = {"hour_first_digit", "hour_second_digit",
      "minute_first_digit", "minute_second_digit", "am_pm_indicator", "explosion"};
  private Application app;
  private int widget;
  private ShadowSoundPool sounds;

  public static void main(String[] args) {
    // Sets the property only when it is missing, so a value passed with -D on the command line
    // wins.
    if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
      System.setProperty("robolectric.usePreinstrumentedJars", "false");
    }
    // Statics set here are not seen inside Robolectric's class loader; a property is.
    System.setProperty("homescreen.args", String.join(" ", args));
    // runClasses runs `run()` under RobolectricTestRunner and collects any thrown failure instead
    // of letting it escape.
    Result result = JUnitCore.runClasses(HomeScreen.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    // Exits with 0 when the single test passed and 1 otherwise, so a calling script can check the
    // outcome.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() {
    app = RuntimeEnvironment.getApplication();
    // With auto-scheduling on, advancing the main looper's clock fires any alarm whose trigger
    // time has passed, so a numeric wait can run the widget's update alarm.
    ShadowAlarmManager.setAutoSchedule(true);
    widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
    // The update alarm's first trigger lies 60000 ms after the clock's start.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    print("placed");
    // The steps arrive joined by single spaces. With no arguments, splitting the trimmed empty
    // string yields one empty element, which the next check skips.
    for (String arg : System.getProperty("homescreen.args", "").trim().split("\\s+")) {
      if (arg.isEmpty()) {
        continue;
      } else if (arg.matches("\\d+")) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
      } else if (arg.equals("remove")) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, Widget.class));
      } else {
        // Any other word is looked up as a view id name in the app's package. An unknown name
        // resolves to id 0, finds no view and ends the run with an exception, which main reports.
        view().findViewById(app.getResources().getIdentifier(arg, "id", app.getPackageName())).performClick();
      }
      // Runs the broadcasts and click handlers the step posted before the state is printed.
      shadowOf(Looper.getMainLooper()).idle();
      print(arg);
    }
  }

  /**
   * Looked up again on every call rather than cached.
   */
  private View view() {
    return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
  }

  private void print(String step) {
    StringBuilder line = new StringBuilder(step + ":");
    for (String name : VIEWS) {
      // Names missing from the current layout are skipped, so an explosion layout prints only the
      // explosion image and a clock layout prints only the digits.
      View image = view().findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
      if (image != null) {
        int resId = shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
        line.append(" ").append(name).append("=").append(app.getResources().getResourceEntryName(resId));
      }
    }
    // Neither the settings button nor the explosion view was found, so the widget shows neither
    // the clock nor the explosion.
    if (view().findViewById(R.id.settings_button) == null && view().findViewById(R.id.explosion) == null) {
      line.append(" (empty layout)");
    }
    // "unset" and false are printed while the preference has never been written.
    line.append(" | PREF_DISPLAY_COLOR=").append(PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_DISPLAY_COLOR", "unset"));
    line.append(" PREF_USE_ARABIC=").append(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_USE_ARABIC", false));
    // getNextStartedActivity removes the intent it returns, so each started activity is printed
    // once.
    Intent started = shadowOf(app).getNextStartedActivity();
    if (started != null) {
      line.append(" | started ").append(started.getComponent().getShortClassName()).append(" ").append(started.getAction());
    }
    if (ShadowToast.getTextOfLatestToast() != null) {
      line.append(" | toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"");
      // Cleared so the same toast is not printed again at later steps.
      ShadowToast.reset();
    }
    // The shadow is kept in a field because the widget can clear `soundPlayer` once a countdown is
    // over. Later lines then still print counts, which are zero after clearPlayed.
    if (Widget.soundPlayer != null) {
      sounds = shadowOf(Widget.soundPlayer);
    }
    if (sounds != null) {
      line.append(" | beeps ").append(sounds.getResourcePlaybacks(R.raw.beep).size());
      line.append(", explosions ").append(sounds.getResourcePlaybacks(R.raw.explosion).size());
      sounds.clearPlayed();
    }
    line.append(" | alarms");
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // Lists every scheduled alarm by the action of its intent and its repeat interval; a
    // non-repeating alarm prints 0 ms.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      line.append(" ").append(shadowOf(alarm.operation).getSavedIntent().getAction()).append(" every ").append(alarm.interval).append(" ms");
    }
    System.out.println(line);
  }
}
