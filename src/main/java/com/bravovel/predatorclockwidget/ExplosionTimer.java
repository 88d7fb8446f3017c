/*
 * Plays a short explosion animation on every instance of the widget and then ends the countdown.
 * The timer runs 7200 ms with 180 ms ticks. Each tick sets the frame for the current step, pushes
 * it to all widget ids, and advances the step. When it finishes, it releases the shared sound
 * player and broadcasts the cancel action, which `Widget` handles by restoring the clock.
 */
package com.bravovel.predatorclockwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.RemoteViews;

final class ExplosionTimer extends CountDownTimer {
  private Context context;
  private RemoteViews views;
  private AppWidgetManager manager;
  private int[] widgetIds;
  private int widgetCount;
  /**
   * Starting at -1 makes the first two ticks both show frame 01.
   */
  private int step = -1;
  final Widget widget;
  
  public ExplosionTimer(Widget widget, Context context) {
    super(7200L, 180L);
    this.widget = widget;
    this.context = context;
    views = new RemoteViews(this.context.getPackageName(), R.layout.explosion);
    
    ComponentName thisWidget = new ComponentName(this.context, Widget.class);
    manager = AppWidgetManager.getInstance(this.context);
    widgetIds = manager.getAppWidgetIds(thisWidget);
    widgetCount = widgetIds.length;
    
    for (int i = 0; i < widgetCount; i++) {
      manager.updateAppWidget(widgetIds[i], views);
    }
  }
  
  @Override
  public final void onFinish() {
    // clean up
    if (widget.soundPlayer != null) {
      widget.soundPlayer.release();
      // Clearing the shared field makes later null checks skip sound until a new countdown creates
      // a new player.
      widget.soundPlayer = null;
    }
    
    Intent cancelIntent = new Intent("com.bravovel.predatorclockwidget.CANCEL_ALARM_COUNTDOWN");
    // `Widget.onReceive` handles this action by clearing countdown mode, recomputing the time
    // digits and rescheduling the minute updates.
    context.sendBroadcast(cancelIntent);
  }
  
  @Override
  public final void onTick(long millisUntilFinished) {
    // Steps above 6 match no case, so later ticks resend whatever `views` holds, which after step
    // 6 is the empty layout.
    switch (step) {
      case -1:
      case 0:
        views.setImageViewResource(R.id.explosion, R.drawable.explosion01);
        break;
      case 1:
        views.setImageViewResource(R.id.explosion, R.drawable.explosion02);
        // The explosion sound starts together with the second frame.
        if (widget.soundPlayer != null) {
          widget.soundPlayer.playExplosion();
        }
        break;
      case 2:
        views.setImageViewResource(R.id.explosion, R.drawable.explosion03);
        break;
      case 3:
        views.setImageViewResource(R.id.explosion, R.drawable.explosion04);
        break;
      case 4:
        views.setImageViewResource(R.id.explosion, R.drawable.explosion05);
        break;
      case 5:
        views.setImageViewResource(R.id.explosion, R.drawable.explosion06);
        break;
      case 6:
        // A new `RemoteViews` on the empty layout replaces the explosion layout; every later tick
        // resends this same object.
        views = new RemoteViews(context.getPackageName(), R.layout.empty);
        break;
    }
    
    for (int i = 0; i < widgetCount; i++) {
      manager.updateAppWidget(widgetIds[i], views);
    }
    step++;
  }
}
