/*
 * A `SoundPool` that loads a beep and an explosion sound up front and plays each once at full
 * volume on the music stream, with priority 1 and no looping.
 */
package com.bravovel.predatorclockwidget;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public final class SoundPlayer extends SoundPool {
  private int beepSoundId;
  private int explosionSoundId;
  private float volume = 1.0F;
  
  public SoundPlayer(Context context) {
    // A limit of two streams lets two sounds play at once.
    super(2, AudioManager.STREAM_MUSIC, 0);
    beepSoundId = load(context, R.raw.beep, 1);
    explosionSoundId = load(context, R.raw.explosion, 1);
  }
  
  public final void playExplosion() {
    play(explosionSoundId, volume, volume, 1, 0, 1.0F);
  }
  
  public final void playBeep(float progress) {
    // Pitch rises with progress: 0 plays at rate 0.85, 1 at 1.25.
    play(beepSoundId, volume, volume, 1, 0, 0.85F + (0.40F * progress));
  }
}
