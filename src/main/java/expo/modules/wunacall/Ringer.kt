/*
 * Holds the process-wide ring: start plays the default ringtone only in normal ringer mode and
 * vibrates unless the phone is silent; stop ends both. Both methods are synchronized, and a
 * non-null field means ringing is on.
 */
package expo.modules.wunacall

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/** The default ringtone, looping, and vibration, as the ringer mode allows. */
object Ringer {
  private var tone: Ringtone? = null
  private var vibrator: Vibrator? = null

  @Synchronized
  fun start(ctx: Context) {
    // Already ringing, so a repeated start is a no-op until stop.
    if (tone != null || vibrator != null) return
    // A missing AudioManager counts as normal mode.
    val mode = ctx.getSystemService(AudioManager::class.java)?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
    if (mode == AudioManager.RINGER_MODE_NORMAL) {
      // If the ringtone fails, tone stays null and vibration still runs.
      tone = runCatching {
        RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
          audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
          // Looping exists from API 28; on older versions the tone plays once.
          if (Build.VERSION.SDK_INT >= 28) isLooping = true
          play()
        }
      }.getOrNull()
    }
    // Vibrates in both normal and vibrate modes.
    if (mode != AudioManager.RINGER_MODE_SILENT) {
      vibrator = ctx.getSystemService(Vibrator::class.java)?.apply {
        // On 1 s, off 1 s, repeated from the start.
        if (Build.VERSION.SDK_INT >= 26) vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0))
        else @Suppress("DEPRECATION") vibrate(longArrayOf(0, 1000, 1000), 0)
      }
    }
  }

  @Synchronized
  fun stop() {
    // Stop errors are ignored and both fields are cleared anyway, so the next start can ring
    // again.
    runCatching { tone?.stop() }
    tone = null
    runCatching { vibrator?.cancel() }
    vibrator = null
  }
}
