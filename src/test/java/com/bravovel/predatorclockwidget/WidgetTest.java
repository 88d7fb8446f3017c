/*
 * Checks the widget's behaviour through Robolectric's shadows. setUp resets the widget's static
 * state and baseline preferences before each test. The helpers place widgets through the shadow
 * AppWidgetManager and fake the clock by shifting the default time zone, which tearDown restores.
 * They fire the update alarm by hand and read each digit image back as the drawable resource id it
 * was created from. Each test then drives taps, looper time or broadcasts and asserts the images,
 * background colour, preferences, started activities, toasts, sound playbacks and alarms that
 * result.
 */
package com.bravovel.predatorclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the widget as the home screen drives it: Robolectric places the widget, taps its
 * views, fires its alarm and runs its timers.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  /**
   * Prefix of the widget's own intent actions; UPDATE_WIDGET_DISPLAY, UPDATE_WIDGET_SETTINGS and
   * SETTINGS are appended to it below.
   */
  private static final String ACTION = "com.bravovel.predatorclockwidget.";
  /**
   * Captured when JUnit creates the instance for each test, before clock() changes it, so tearDown
   * can put the real zone back.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private Application app;
  private AppWidgetManager manager;
  private AlarmManager alarms;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    manager = AppWidgetManager.getInstance(app);
    alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // Widget keeps its state in statics, which outlive a test; the saved preferences do not.
    Widget.useArabic = false;
    Widget.countdownActive = false;
    Widget.soundPlayer = null;
    // Baseline of 12-hour hours with countdown sounds on. PREF_USE_ARABIC and PREF_DISPLAY_COLOR
    // stay unset, which the countdown test relies on when it checks that PREF_USE_ARABIC is
    // absent.
    prefs().putBoolean("PREF_TWENTY_FOUR_HOURS", false).putBoolean("PREF_COUNTDOWN_SOUNDS", true).commit();
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(zone);
  }

  private android.content.SharedPreferences.Editor prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app).edit();
  }

  /** Shifts the time zone so that the device's clock reads hour:minute. */
  private static void clock(int hour, int minute) {
    // Milliseconds since midnight UTC. The zone offset is the target time minus this, so UTC plus
    // the offset reads hour:minute. For example, at 10:00 UTC (36000000) a target of 21:05
    // (75900000) gives an offset of 39900000 ms. A target of 00:07 gives a negative offset. Its
    // size stays under one day, so the int cast cannot overflow.
    long now = System.currentTimeMillis() % 86400000L;
    TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60L + minute) * 60000L - now), "test"));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void waitFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Places a widget while the clock reads hour:minute, and lets the update alarm fire. */
  private int placeAt(int hour, int minute) {
    clock(hour, minute);
    int widget = place();
    fireUpdate();
    return widget;
  }

  private int place() {
    int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
    // Runs the work posted while the widget was placed, such as its first update and the
    // scheduling of its alarm.
    idle();
    return id;
  }

  private View view(int widget) {
    return shadowOf(manager).getViewFor(widget);
  }

  private void tap(int widget, int viewId) {
    view(widget).findViewById(viewId).performClick();
    idle();
  }

  private ScheduledAlarm updateAlarm() {
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      // Identifies the update alarm by the action its PendingIntent carries. Returns null when
      // that alarm is not scheduled, as while a countdown runs or after removal.
      if ((ACTION + "UPDATE_WIDGET_DISPLAY").equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        return alarm;
      }
    }
    return null;
  }

  /** The alarm service fires the update at once, as its first trigger is long past. */
  private void fireUpdate() {
    shadowOf(alarms).fireAlarm(updateAlarm());
    idle();
  }

  private static int image(View view, int viewId) {
    // Compares by the resource id the drawable was built from, which matches the R.drawable
    // constants the tests expect.
    return shadowOf(((ImageView) view.findViewById(viewId)).getDrawable()).getCreatedFromResId();
  }

  private void assertShows(int widget, int... images) {
    int[] ids = {R.id.hour_first_digit, R.id.hour_second_digit, R.id.minute_first_digit,
        R.id.minute_second_digit, R.id.am_pm_indicator};
    // Checks only as many positions as images are given, so a call with two ids checks just the
    // two hour digits.
    for (int i = 0; i < images.length; i++) {
      assertEquals("image " + i, images[i], image(view(widget), ids[i]));
    }
  }

  private static int color(View view) {
    // The widget's colour is read as the ColorDrawable background of the root view.
    return ((ColorDrawable) view.getBackground()).getColor();
  }

  @Test
  public void placingTheWidgetSchedulesMinuteUpdatesInTheSavedColour() {
    prefs().putString("PREF_DISPLAY_COLOR", "FF00BB00").commit();
    int widget = place();

    ScheduledAlarm alarm = updateAlarm();
    assertEquals(AlarmManager.RTC, alarm.type);
    assertEquals(60000, alarm.interval);
    assertEquals(0xFF00BB00, color(view(widget)));
    // One tap on the hour ones digit moves to the next colour in the cycle, which follows
    // 0xFF00BB00 with 0xFF00BBBB.
    tap(widget, R.id.hour_second_digit);
    assertEquals(0xFF00BBBB, color(view(widget)));
  }

  @Test
  public void updateShowsTheTimeWithABlankHourTens() {
    // 21:05 in 12-hour format shows 9:05 PM, with a blank image in the hour tens place.
    int widget = placeAt(21, 5);
    assertShows(widget, R.drawable.predator_blank, R.drawable.predator_9, R.drawable.predator_0,
        R.drawable.predator_5, R.drawable.predator_pm);
  }

  @Test
  public void hoursFollowTheTimeFormat() {
    int widget = place();
    // The clock changes after placing, so the new time shows only once the update fires. Midnight
    // in 12-hour format reads 12.
    clock(0, 7);
    fireUpdate();
    assertShows(widget, R.drawable.predator_1, R.drawable.predator_2, R.drawable.predator_0,
        R.drawable.predator_7, R.drawable.predator_am);

    prefs().putBoolean("PREF_TWENTY_FOUR_HOURS", true).commit();
    // The same broadcast Settings sends on pause; it makes the widget reload the preferences and
    // redraw without waiting for the alarm.
    app.sendBroadcast(new Intent(ACTION + "UPDATE_WIDGET_SETTINGS"));
    idle();
    // 00:07 in 24-hour format shows a blank hour tens digit and a 0 in the hour ones place. After
    // the clock moves to 21:05, the hour reads 2 and 1.
    assertShows(widget, R.drawable.predator_blank, R.drawable.predator_0, R.drawable.predator_0);
    clock(21, 5);
    fireUpdate();
    assertShows(widget, R.drawable.predator_2, R.drawable.predator_1);
  }

  @Test
  public void minuteTensSwitchesTheDigitSetOnEveryWidget() {
    clock(12, 34);
    int first = place();
    int second = place();
    // One update after both placements shows 12:34 on both widgets.
    fireUpdate();

    tap(first, R.id.minute_first_digit);
    assertShows(second, R.drawable.arabic_1, R.drawable.arabic_2, R.drawable.arabic_3, R.drawable.arabic_4);
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_USE_ARABIC", false));
    tap(second, R.id.minute_first_digit);
    assertShows(first, R.drawable.predator_1, R.drawable.predator_2);
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_USE_ARABIC", true));
  }

  @Test
  public void hourOnesCyclesTheEightColoursAndWraps() {
    int widget = place();
    // Eight colours, with the ninth value repeating the first to show the wrap back to red.
    int[] order = {0xFFBB0000, 0xFFFF6600, 0xFFBBBB00, 0xFF00BB00, 0xFF00BBBB, 0xFF0000BB,
        0xFF660099, 0xFFFFFFFF, 0xFFBB0000};
    for (int expected : order) {
      tap(widget, R.id.hour_second_digit);
      assertEquals(expected, color(view(widget)));
      // The colour is saved as upper-case ARGB hex without a prefix; for example, 0xFF00BB00 is
      // saved as "FF00BB00".
      assertEquals(Integer.toHexString(expected).toUpperCase(),
          PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_DISPLAY_COLOR", null));
    }
  }

  private void installClock(String packageName) {
    ComponentName clock = new ComponentName(packageName, packageName + ".Clock");
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // Registers a launcher activity for the package, so queries for launcher activities find it.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, launcher);
  }

  @Test
  public void hourTensOpensTheFirstInstalledClockApp() {
    // This package is installed first, yet the assertion below expects the second one, so install
    // order does not decide which clock opens.
    installClock("com.sec.android.app.clockpackage");
    installClock("com.google.android.deskclock");
    int widget = place();

    tap(widget, R.id.hour_first_digit);
    assertEquals("com.google.android.deskclock", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    // No toast is shown when a clock app was found.
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void hourTensWithoutAClockAppSaysSo() {
    tap(place(), R.id.hour_first_digit);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(app.getString(R.string.default_alarm_missing), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void minuteOnesCountsDownWithBeepsThenExplodesAndRestoresTheClock() {
    int widget = placeAt(12, 3);

    // 12:03 takes (2 + 2 + 3 + 2) ticks of 500 ms, the first two without a step.
    tap(widget, R.id.minute_second_digit);
    ShadowSoundPool sounds = shadowOf(Widget.soundPlayer);
    // The update alarm is cancelled while the countdown runs.
    assertNull(updateAlarm());
    waitFor(1500);
    assertShows(widget, R.drawable.predator_1, R.drawable.predator_2, R.drawable.predator_0,
        R.drawable.predator_1, R.drawable.predator_am);
    // A tap on the minute tens digit during the countdown saves no digit-set preference, as the
    // next check shows.
    tap(widget, R.id.minute_first_digit);
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("PREF_USE_ARABIC"));
    waitFor(2500);
    assertShows(widget, R.drawable.predator_blank, R.drawable.predator_0, R.drawable.predator_0,
        R.drawable.predator_0);
    List<ShadowSoundPool.Playback> beeps = sounds.getResourcePlaybacks(R.raw.beep);
    // Seven beeps, each played at a higher rate than the one before, so the pitch climbs toward
    // the explosion.
    assertEquals(7, beeps.size());
    for (int i = 1; i < beeps.size(); i++) {
      assertTrue(beeps.get(i).rate > beeps.get(i - 1).rate);
    }

    waitFor(900);
    // 4900 ms after the tap, the layout has switched to the explosion, and it shows its second
    // frame.
    assertEquals(R.drawable.explosion02, image(view(widget), R.id.explosion));
    assertTrue(sounds.wasResourcePlayed(R.raw.explosion));
    waitFor(1000);
    // One second later the explosion view is gone from the layout.
    assertNull(view(widget).findViewById(R.id.explosion));
    waitFor(6000);
    assertNull(Widget.soundPlayer);
    // Works only if the countdown's end scheduled the update alarm again. The real time then
    // returns as 12:03 PM.
    fireUpdate();
    assertShows(widget, R.drawable.predator_1, R.drawable.predator_2, R.drawable.predator_0,
        R.drawable.predator_3, R.drawable.predator_pm);
  }

  @Test
  public void settingsButtonCancelsTheCountdown() {
    int widget = placeAt(12, 3);
    tap(widget, R.id.minute_second_digit);
    waitFor(1500);

    // A tap during a countdown cancels it and opens nothing.
    tap(widget, R.id.settings_button);
    assertNull(shadowOf(app).getNextStartedActivity());
    waitFor(10000);
    // Ten seconds on, the display is still frozen at the last count, 12:01.
    assertShows(widget, R.drawable.predator_1, R.drawable.predator_2, R.drawable.predator_0,
        R.drawable.predator_1);
    fireUpdate();
    assertShows(widget, R.drawable.predator_1, R.drawable.predator_2, R.drawable.predator_0,
        R.drawable.predator_3, R.drawable.predator_pm);
    // With no countdown running, the same button opens Settings.
    tap(widget, R.id.settings_button);
    assertEquals(ACTION + "SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void countdownWithoutSoundsStillExplodes() {
    prefs().putBoolean("PREF_COUNTDOWN_SOUNDS", false).commit();
    // Midnight gives the shortest countdown. Without sounds, no sound pool is created, and the
    // explosion appears within 3000 ms.
    int widget = placeAt(0, 0);

    tap(widget, R.id.minute_second_digit);
    assertNull(Widget.soundPlayer);
    waitFor(3000);
    assertEquals(R.drawable.explosion01, image(view(widget), R.id.explosion));
  }

  private ActivityController<Settings> openSettings(int widget) {
    tap(widget, R.id.settings_button);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(new ComponentName(app, Settings.class), intent.getComponent());
    // setup() runs create, start and resume. The test's later pause() makes Settings send the
    // redraw broadcast.
    return Robolectric.buildActivity(Settings.class, intent).setup();
  }

  @Test
  public void leavingSettingsRedrawsEveryWidget() {
    int widget = placeAt(21, 5);
    ActivityController<Settings> settings = openSettings(widget);

    ((ListPreference) settings.get().findPreference("PREF_DISPLAY_COLOR")).setValue("FF0000BB");
    ((CheckBoxPreference) settings.get().findPreference("PREF_USE_ARABIC")).setChecked(true);
    ((CheckBoxPreference) settings.get().findPreference("PREF_TWENTY_FOUR_HOURS")).setChecked(true);
    ((CheckBoxPreference) settings.get().findPreference("PREF_COUNTDOWN_SOUNDS")).setChecked(false);
    // Pausing sends UPDATE_WIDGET_SETTINGS, and idle delivers it. The widget then shows blue and
    // Arabic digits 2 1 0 5 for 21:05 in 24-hour format.
    settings.pause();
    idle();
    assertEquals(0xFF0000BB, color(view(widget)));
    assertShows(widget, R.drawable.arabic_2, R.drawable.arabic_1, R.drawable.arabic_0, R.drawable.arabic_5);
  }

  private Intent openFromSettings(int position) {
    Settings settings = openSettings(place()).get();
    // Clicks the preference row at that list position. The tests below use position 4 to reach
    // Info and position 5 to reach ChartActivity.
    settings.getListView().performItemClick(null, position, position);
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void settingsOpensTheInfoScreen() {
    Intent intent = openFromSettings(4);
    Info info = Robolectric.buildActivity(Info.class, intent).setup().get();
    assertEquals(app.getString(R.string.info_text),
        ((TextView) shadowOf(info).getContentView()).getText().toString());
  }

  @Test
  public void settingsOpensTheChart() {
    Intent intent = openFromSettings(5);
    ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
    // Row 7 of the chart pairs the predator 7 image with the text "7".
    ViewGroup row = (ViewGroup) ((ViewGroup) shadowOf(chart).getContentView()).getChildAt(7);
    assertEquals(R.drawable.predator_7, shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
    assertEquals("7", ((TextView) row.getChildAt(1)).getText().toString());
  }

  @Test
  public void removingTheLastWidgetStopsUpdates() {
    place();
    // The broadcast the system sends when the last widget is removed; the update alarm is then
    // expected to be cancelled.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, Widget.class));
    idle();
    assertNull(updateAlarm());
  }
}
