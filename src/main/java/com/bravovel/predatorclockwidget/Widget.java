/*
 * Clock widget provider whose whole state lives in static fields that the countdown and explosion
 * timers also read and write. A repeating one-minute alarm broadcasts an update action.
 * `onReceive` loads preferences once, then dispatches on the action string: redraw the time,
 * toggle the digit set, cycle the color, open a clock app, start or cancel the countdown, or
 * reload settings. `buildViews` chooses the colored layout and wires each digit tap to one of
 * these actions, with different wiring while a countdown runs. `setTimeDigits` fills the four-slot
 * digit array, which `digitImage` turns into drawables.
 */
package com.bravovel.predatorclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Widget extends AppWidgetProvider {
  /**
   * Picks the digit drawable set; it is saved as `PREF_USE_ARABIC` when toggled.
   */
  static boolean useArabic = false;
  private static int layoutId = R.layout.widget;
  /**
   * Set to true by the `AlarmCountdown` constructor and to false by the cancel action; it decides
   * the click wiring in `buildViews`.
   */
  static boolean countdownActive = false;
  /**
   * Compared by exact text; this initial value and the preference default read in
   * `loadPreferences` match none of `chooseLayout`'s strings, so both get the default layout, and
   * cycling from either starts at "FFBB0000".
   */
  private static String displayColor = "FFAA0000";
  /**
   * Order is hour tens, hour ones, minute tens, minute ones. A value of -1 blanks the hour tens
   * place, and `AlarmCountdown` decrements these slots in place.
   */
  static int[] digits = {1, 2, 0, 0};
  private static int amPm = Calendar.AM;
  private static boolean twentyFourHours = false;
  private static boolean countdownSounds = true;
  /**
   * Guards the one-time load in `onReceive`. Static fields start over when the process is
   * recreated, so preferences are read again on the first broadcast after that.
   */
  private static boolean prefsLoaded = false;
  /**
   * Held so the cancel action can stop a running countdown.
   */
  private static AlarmCountdown countdown = null;
  /**
   * Created per countdown only when countdown sounds are enabled; `ExplosionTimer` releases it and
   * sets it back to null.
   */
  static SoundPlayer soundPlayer = null;
  
  /**
   * Builds a fresh `RemoteViews` per id from the current static digits, digit set and AM/PM value.
   */
  private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId: appWidgetIds) {
      RemoteViews views = buildViews(context);

      views.setImageViewResource(R.id.hour_first_digit, digitImage(digits[0], useArabic));
      views.setImageViewResource(R.id.hour_second_digit, digitImage(digits[1], useArabic));
            
      views.setImageViewResource(R.id.minute_first_digit, digitImage(digits[2], useArabic));
      views.setImageViewResource(R.id.minute_second_digit, digitImage(digits[3], useArabic));
            
      if (amPm == Calendar.PM) {
        views.setImageViewResource(R.id.am_pm_indicator, R.drawable.predator_pm);
      } else {
        views.setImageViewResource(R.id.am_pm_indicator, R.drawable.predator_am);
      }
      
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }
  
  /**
   * Digits 0 to 9 map to the matching drawable in the chosen set; any other value, such as -1 for
   * a blank hour tens place, maps to that set's blank drawable.
   */
  static int digitImage(int digit, boolean useArabic) {
    int imageId;
    
    if (useArabic) {
      switch(digit) {
        case 0:
          imageId = R.drawable.arabic_0;
          break;
        case 1:
          imageId = R.drawable.arabic_1;
          break;
        case 2:
          imageId = R.drawable.arabic_2;
          break;
        case 3:
          imageId = R.drawable.arabic_3;
          break;
        case 4:
          imageId = R.drawable.arabic_4;
          break;
        case 5:
          imageId = R.drawable.arabic_5;
          break;
        case 6:
          imageId = R.drawable.arabic_6;
          break;
        case 7:
          imageId = R.drawable.arabic_7;
          break;
        case 8:
          imageId = R.drawable.arabic_8;
          break;
        case 9:
          imageId = R.drawable.arabic_9;
          break;
        default:
          imageId = R.drawable.arabic_blank;
          break;
      }
    } else {
      switch(digit) {
        case 0:
          imageId = R.drawable.predator_0;
          break;
        case 1:
          imageId = R.drawable.predator_1;
          break;
        case 2:
          imageId = R.drawable.predator_2;
          break;
        case 3:
          imageId = R.drawable.predator_3;
          break;
        case 4:
          imageId = R.drawable.predator_4;
          break;
        case 5:
          imageId = R.drawable.predator_5;
          break;
        case 6:
          imageId = R.drawable.predator_6;
          break;
        case 7:
          imageId = R.drawable.predator_7;
          break;
        case 8:
          imageId = R.drawable.predator_8;
          break;
        case 9:
          imageId = R.drawable.predator_9;
          break;
        default:
          imageId = R.drawable.predator_blank;
          break;
      }
    }
    
    return imageId;
  }
  
  /**
   * Looks up every placed instance of this provider and redraws them all.
   */
  private static void refreshWidgets(Context context) {
    ComponentName thisWidget = new ComponentName(context, Widget.class);
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
    updateWidgets(context, appWidgetManager, appWidgetIds);
  }
  
  /**
   * The trigger time of 60000 ms on the RTC clock is long past, so the alarm fires right away and
   * then every minute. Action and request code 0 match the `PendingIntent` rebuilt in `onDisabled`
   * and the countdown branch, which lets them cancel it.
   */
  private static void scheduleUpdates(Context context) {
    long milliSeconds = 1 * 60 * 1000;
    
    Intent updatesIntent = new Intent("com.bravovel.predatorclockwidget.UPDATE_WIDGET_DISPLAY");
    PendingIntent pendingUpdatesIntent = PendingIntent.getBroadcast(context, 0, updatesIntent, 0);
    
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.setRepeating(AlarmManager.RTC, milliSeconds, milliSeconds, pendingUpdatesIntent);
  }
  
  /**
   * All broadcasts use request code 0 but different actions, so each yields its own
   * `PendingIntent`.
   */
  static RemoteViews buildViews(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
    Intent configurationIntent;
    PendingIntent configurationPendingIntent;
      
    if (countdownActive) {
      // set the settings button intent to cancel the active countdown: cancel_alarm_countdown
      configurationIntent = new Intent("com.bravovel.predatorclockwidget.CANCEL_ALARM_COUNTDOWN");
      configurationPendingIntent = PendingIntent.getBroadcast(context, 0, configurationIntent, 0);
      views.setOnClickPendingIntent(R.id.settings_button, configurationPendingIntent);
      // set time digit button intents to a blank intent: blank_broadcast
      Intent blankIntent = new Intent("com.bravovel.predatorclockwidget.BLANK_BROADCAST");
      PendingIntent pendingBlankIntent = PendingIntent.getBroadcast(context, 0, blankIntent, 0);
      views.setOnClickPendingIntent(R.id.hour_first_digit, pendingBlankIntent);
      views.setOnClickPendingIntent(R.id.hour_second_digit, pendingBlankIntent);
      views.setOnClickPendingIntent(R.id.minute_first_digit, pendingBlankIntent);
      views.setOnClickPendingIntent(R.id.minute_second_digit, pendingBlankIntent);
      // force AM display during countdown
      views.setImageViewResource(R.id.am_pm_indicator, R.drawable.predator_am);
    } else {
      // set the settings button intent to view the settings screen: settings
      configurationIntent = new Intent(context, Settings.class);
      // Starting an activity from the widget's non-activity context needs
      // `FLAG_ACTIVITY_NEW_TASK`.
      configurationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      configurationIntent.setAction("com.bravovel.predatorclockwidget.SETTINGS");
      configurationPendingIntent = PendingIntent.getActivity(context, 0, configurationIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.settings_button, configurationPendingIntent);
      // set the time digit intents to broadcasts
      // configure an alarm for this clock: trigger_alarm_settings
      Intent alarmIntent = new Intent("com.bravovel.predatorclockwidget.TRIGGER_ALARM_SETTINGS");
      views.setOnClickPendingIntent(R.id.hour_first_digit, PendingIntent.getBroadcast(context, 0, alarmIntent, 0));
      // change widget color: cycle_widget_color
      Intent colorIntent = new Intent("com.bravovel.predatorclockwidget.CYCLE_WIDGET_COLOR");
      views.setOnClickPendingIntent(R.id.hour_second_digit, PendingIntent.getBroadcast(context, 0, colorIntent, 0));
      // toggle between displays: toggle_widget_display
      Intent displayIntent = new Intent("com.bravovel.predatorclockwidget.TOGGLE_WIDGET_DISPLAY");
      views.setOnClickPendingIntent(R.id.minute_first_digit, PendingIntent.getBroadcast(context, 0, displayIntent, 0));
      // initiate alarm countdown: trigger_alarm_countdown
      Intent countdownIntent = new Intent("com.bravovel.predatorclockwidget.TRIGGER_ALARM_COUNTDOWN");
      views.setOnClickPendingIntent(R.id.minute_second_digit, PendingIntent.getBroadcast(context, 0, countdownIntent, 0));
    }
      
    return views; 
  }
  
  private static void loadPreferences(Context context) {
    // get the display color preference and pick an appropriate layout
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    displayColor = prefs.getString("PREF_DISPLAY_COLOR", "#FFFF0000");
    // Has to run after the color is read, because the layout is derived from `displayColor`.
    chooseLayout();
    
    // get the numberset preference
    useArabic = prefs.getBoolean("PREF_USE_ARABIC", useArabic);
    
    // get the time format preference
    twentyFourHours = prefs.getBoolean("PREF_TWENTY_FOUR_HOURS", twentyFourHours);
    
    // get the countdown sounds preference
    countdownSounds = prefs.getBoolean("PREF_COUNTDOWN_SOUNDS", countdownSounds);
    
    prefsLoaded = true;
  }
  
  /**
   * `Calendar.HOUR` is 0 to 11. Example at 3:07 PM: in 12-hour mode the hour stays 3, so digits
   * become {-1,3,0,7}; in 24-hour mode the hour becomes 15, giving {1,5,0,7}. Midnight shows 12 in
   * 12-hour mode and 0 in 24-hour mode.
   */
  private static void setTimeDigits() {
    Calendar calendar = new GregorianCalendar();
    int hour = calendar.get(Calendar.HOUR);
    int minute = calendar.get(Calendar.MINUTE);
    amPm = calendar.get(Calendar.AM_PM);
    
    if (twentyFourHours) {
      if (amPm == Calendar.PM) {
        hour = hour + 12;
      }
    } else {
      if (hour == 0) {
        hour = 12;
      }
    }
        
    int hourTens = (hour < 10) ? -1 : hour / 10;
    int hourOnes = hour % 10;
    
    int minuteTens = minute / 10;
    int minuteOnes = minute % 10;
        
    digits[0] = hourTens;
    digits[1] = hourOnes;
    digits[2] = minuteTens;
    digits[3] = minuteOnes;
  }
  
  /**
   * Exact string match against the cycle's values; any other string falls back to the default
   * layout.
   */
  private static void chooseLayout() {
    if (displayColor.equals("FFBB0000")) {
      layoutId = R.layout.widget;
    } else if (displayColor.equals("FFFF6600")) {
      layoutId = R.layout.widget_orange;
    } else if (displayColor.equals("FFBBBB00")) {
      layoutId = R.layout.widget_yellow; 
    } else if (displayColor.equals("FF00BB00")) {
      layoutId = R.layout.widget_green; 
    } else if (displayColor.equals("FF00BBBB")) {
      layoutId = R.layout.widget_cyan; 
    } else if (displayColor.equals("FF0000BB")) {
      layoutId = R.layout.widget_blue; 
    } else if (displayColor.equals("FF660099")) {
      layoutId = R.layout.widget_purple; 
    } else if (displayColor.equals("FFFFFFFF")) {
      layoutId = R.layout.widget_white; 
    } else {
      layoutId = R.layout.widget;
    }
  }
  
  @Override
  public void onDisabled(Context context) {
    // Rebuilding an equal `PendingIntent` is how the minute alarm is found and cancelled.
    Intent updatesIntent = new Intent("com.bravovel.predatorclockwidget.UPDATE_WIDGET_DISPLAY");
    PendingIntent pendingUpdatesIntent = PendingIntent.getBroadcast(context, 0, updatesIntent, 0);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingUpdatesIntent);
    
    if (soundPlayer != null) {
      soundPlayer.release();
    }
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    // The base class turns standard widget broadcasts into calls to `onUpdate`, `onDisabled` and
    // the like before the custom actions below are checked.
    super.onReceive(context, intent);
    
    if (prefsLoaded == false) {
      loadPreferences(context);
    }
    
    String action = intent.getAction();
    
    if ("com.bravovel.predatorclockwidget.UPDATE_WIDGET_DISPLAY".equals(action)) {
      setTimeDigits();
      refreshWidgets(context);
    } else if ("com.bravovel.predatorclockwidget.TOGGLE_WIDGET_DISPLAY".equals(action)) {
      // switch numberset
      useArabic = !useArabic;
      // save the numberset to shared preferences for future instances
      SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
      prefs.putBoolean("PREF_USE_ARABIC", useArabic);
      // `commit` writes synchronously before the redraw.
      prefs.commit();
      // redraw the displays for all clocks
      refreshWidgets(context);
    } else if ("com.bravovel.predatorclockwidget.CYCLE_WIDGET_COLOR".equals(action)) {
      // Cycles in the same order as `chooseLayout`: default, orange, yellow, green, cyan, blue,
      // purple, white, then back. Any value not in the list restarts at "FFBB0000".
      if (displayColor.equals("FFBB0000")) {
        displayColor = "FFFF6600";
      } else if (displayColor.equals("FFFF6600")) {
        displayColor = "FFBBBB00";
      } else if (displayColor.equals("FFBBBB00")) {
        displayColor = "FF00BB00";
      } else if (displayColor.equals("FF00BB00")) {
        displayColor = "FF00BBBB";
      } else if (displayColor.equals("FF00BBBB")) {
        displayColor = "FF0000BB";
      } else if (displayColor.equals("FF0000BB")) {
        displayColor = "FF660099";
      } else if (displayColor.equals("FF660099")) {
        displayColor = "FFFFFFFF";
      } else if (displayColor.equals("FFFFFFFF")) {
        displayColor = "FFBB0000";
      } else {
        displayColor = "FFBB0000";
      }
      
      chooseLayout();
      refreshWidgets(context);
      
      // save the color to shared preferences for future instances
      SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
      prefs.putString("PREF_DISPLAY_COLOR", displayColor);
      prefs.commit();
    } else if ("com.bravovel.predatorclockwidget.TRIGGER_ALARM_SETTINGS".equals(action)) {
      // Tries a fixed list of clock package names in turn and launches the first one installed; if
      // none is installed it shows a toast.
      PackageManager packageManager = context.getPackageManager();
      
      Intent clockIntent = packageManager.getLaunchIntentForPackage("com.android.alarmclock");
      if (clockIntent != null) {
        context.startActivity(clockIntent);
      } else {
        clockIntent = packageManager.getLaunchIntentForPackage("com.android.deskclock");
        if (clockIntent != null) {
          context.startActivity(clockIntent);
        } else {
          clockIntent = packageManager.getLaunchIntentForPackage("com.google.android.deskclock");
          if (clockIntent != null) {
            context.startActivity(clockIntent);
          } else {
            clockIntent = packageManager.getLaunchIntentForPackage("com.htc.android.worldclock");
            if (clockIntent != null) {
              context.startActivity(clockIntent);
            } else {
              clockIntent = packageManager.getLaunchIntentForPackage("com.motorola.blur.alarmclock");
              if (clockIntent != null) {
                context.startActivity(clockIntent);
              } else {
                clockIntent = packageManager.getLaunchIntentForPackage("com.sec.android.app.clockpackage");
                if (clockIntent != null) {
                  context.startActivity(clockIntent);
                } else {
                  Toast.makeText(context, R.string.default_alarm_missing, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        }
      }
    } else if ("com.bravovel.predatorclockwidget.TRIGGER_ALARM_COUNTDOWN".equals(action)) {
      if (countdownSounds) {
        // Created before the countdown starts, so its ticks find the player already loaded.
        soundPlayer = new SoundPlayer(context);
      }
      
      // stop clock for the countdown:
      Intent updatesIntent = new Intent("com.bravovel.predatorclockwidget.UPDATE_WIDGET_DISPLAY");
      PendingIntent pendingUpdatesIntent = PendingIntent.getBroadcast(context, 0, updatesIntent, 0);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Stops the minute updates so they don't overwrite the countdown digits.
      alarmManager.cancel(pendingUpdatesIntent);
      
      // figure out time until alarm goes off:
      long ticksUntilAlarm = 0;
      if (digits[0] > 0) {
        ticksUntilAlarm = ticksUntilAlarm + digits[0] + 1;
      } else {
        ticksUntilAlarm = 1;
      }
      if (digits[1] > 0) {
        ticksUntilAlarm = ticksUntilAlarm + digits[1];
      }
      if (digits[2] > 0) {
        ticksUntilAlarm = ticksUntilAlarm + digits[2];
      }
      if (digits[3] > 0) {
        ticksUntilAlarm = ticksUntilAlarm + digits[3];
      }
      
      countdown = new AlarmCountdown(this, (ticksUntilAlarm + 2) * 500, context);
      countdown.start();
    } else if ("com.bravovel.predatorclockwidget.CANCEL_ALARM_COUNTDOWN".equals(action)) {
      if (countdown != null) {
        countdown.cancel();
      }
      // There is no direct redraw here; the rescheduled alarm fires right away and its update
      // redraws the widget with normal click wiring, since this flag is already false.
      countdownActive = false;
      setTimeDigits();
      scheduleUpdates(context);
    } else if ("com.bravovel.predatorclockwidget.UPDATE_WIDGET_SETTINGS".equals(action)) {
      // Reloads every preference, so layout, digit set, time format and sounds all pick up
      // changes.
      loadPreferences(context);
      setTimeDigits();
      refreshWidgets(context);
    }
  }
  
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // Scheduling comes first because `buildViews` sets click handlers but no digit images; the
    // digits appear when the alarm's first update arrives.
    scheduleUpdates(context);
    loadPreferences(context);
    RemoteViews views = buildViews(context);
          
    for (int appWidgetId: appWidgetIds) {
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }
}
