/*
 * Counts the widget's shown digits down one step per half-second tick and redraws every instance
 * of the widget each time, then starts the explosion animation. The constructor puts the shared
 * static state in `Widget` into countdown mode and pushes a first frame that uses predator digits
 * and the AM indicator. After two idle ticks, each tick lowers one digit and plays a beep whose
 * pitch follows the elapsed fraction. `onFinish` hands off to `ExplosionTimer`, which later ends
 * the countdown.
 */
package com.bravovel.predatorclockwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.RemoteViews;

final class AlarmCountdown extends CountDownTimer {
  private Context context;
  private RemoteViews views;
  private AppWidgetManager manager;
  private int[] widgetIds;
  private int widgetCount;
  /**
   * Kept as a float so the progress division in `onTick` gives a fraction rather than an integer.
   */
  private float totalMillis;
  private int tickCount = 0;
  final Widget widget;
  
  public AlarmCountdown(Widget widget, long millisInFuture, Context context) {
    super(millisInFuture, 500L);
    this.widget = widget;
    this.context = context;
    totalMillis = millisInFuture;
    // Must be set before `buildViews`, which checks it to wire the settings button to cancel and
    // the digits to a do-nothing broadcast.
    widget.countdownActive = true;
    widget.useArabic = false;
    
    views = widget.buildViews(this.context);
    
    views.setImageViewResource(R.id.hour_first_digit, widget.digitImage(widget.digits[0], false));
    views.setImageViewResource(R.id.hour_second_digit, widget.digitImage(widget.digits[1], false));
    views.setImageViewResource(R.id.minute_first_digit, widget.digitImage(widget.digits[2], false));
    views.setImageViewResource(R.id.minute_second_digit, widget.digitImage(widget.digits[3], false));
    views.setImageViewResource(R.id.am_pm_indicator, R.drawable.predator_am);
    
    ComponentName thisWidget = new ComponentName(this.context, Widget.class);
    manager = AppWidgetManager.getInstance(this.context);
    widgetIds = manager.getAppWidgetIds(thisWidget);
    widgetCount = widgetIds.length;
    
    for (int i = 0; i < widgetIds.length; i++) {
      manager.updateAppWidget(widgetIds[i], views);
    }
  }
  
  @Override
  public final void onTick(long millisUntilFinished) {
    // The first two ticks only count; this matches the two extra ticks that `Widget` adds to the
    // duration, `(ticks + 2) * 500`.
    if (tickCount >= 2) {
      // Always lowers the rightmost nonzero digit, with no borrowing; for example, {-1,3,0,2}
      // becomes {-1,3,0,1}, {-1,3,0,0}, {-1,2,0,0}, and so on.
      if (widget.digits[3] > 0) {
        widget.digits[3]--;
        views.setImageViewResource(R.id.minute_second_digit, widget.digitImage(widget.digits[3], widget.useArabic));
      } else if (widget.digits[2] > 0) {
        widget.digits[2]--;
        views.setImageViewResource(R.id.minute_first_digit, widget.digitImage(widget.digits[2], widget.useArabic));
      } else if (widget.digits[1] > 0) {
        widget.digits[1]--;
        views.setImageViewResource(R.id.hour_second_digit, widget.digitImage(widget.digits[1], widget.useArabic));
      } else {
        widget.digits[0]--;
        views.setImageViewResource(R.id.hour_first_digit, widget.digitImage(widget.digits[0], widget.useArabic));
      }
      
      for (int i = 0; i < widgetCount; i++) {
        manager.updateAppWidget(widgetIds[i], views);
      }
      
      if (widget.soundPlayer != null) {
        // Example: with 6500 ms total and 2600 ms left, progress is 0.6, so the beep rate is 0.85
        // + 0.24 = 1.09.
        float progress = (totalMillis - millisUntilFinished) / totalMillis;
        widget.soundPlayer.playBeep(progress);
      }
    } else {
      tickCount++;
    }
  }
  
  @Override
  public final void onFinish() {
    new ExplosionTimer(widget, context).start();
  }
}
