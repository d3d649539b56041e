/*
 * Keeps a call in progress running as a foreground service, with an ongoing notification that has
 * a hang-up action. start records a ping and asks for a foreground start; onStartCommand posts the
 * notification and schedules a one-second tick on the main looper. Each tick emits to the module
 * and reschedules itself until no ping has arrived for 30 s, then stops the service. lastPing
 * lives in the companion, so ping keeps whichever instance is running alive. The hang-up button
 * sends its action back to this service, which only emits the event and leaves stopping to stop or
 * the ping timeout.
 */
package expo.modules.wunacall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Keeps an ongoing call alive in the foreground. Ticks JS every second; stops itself when JS has
 * not pinged for 30 s (the JS side is gone).
 */
class CallService : Service() {

  companion object {
    private const val CHANNEL = "wunachat_ongoing"
    private const val NOTIF_ID = 7702
    private const val ACTION_HANG_UP = "hang_up"
    private const val PING_TIMEOUT_MS = 30_000L
    /**
     * Elapsed-realtime milliseconds of the last ping; that clock keeps counting in deep sleep and
     * ignores wall-clock changes. It is volatile because ping may run off the main thread while
     * tick reads it on the main thread.
     */
    @Volatile private var lastPing = 0L

    fun start(ctx: Context, video: Boolean, title: String) {
      // Pings first so the first tick, one second later, does not meet an old value: a lastPing of
      // 0 on a device up longer than 30 s would stop the service at once.
      ping()
      // Any failure to start in the foreground is swallowed; the call goes on without the service.
      try {
        ContextCompat.startForegroundService(ctx, Intent(ctx, CallService::class.java)
          .putExtra("video", video).putExtra("title", title))
      } catch (_: Throwable) {}
    }

    fun stop(ctx: Context) {
      try { ctx.stopService(Intent(ctx, CallService::class.java)) } catch (_: Throwable) {}
    }

    fun ping() { lastPing = SystemClock.elapsedRealtime() }
  }

  private val handler = Handler(Looper.getMainLooper())
  private val tick = object : Runnable {
    override fun run() {
      // Example: a last ping at 100_000 ms and a tick at 131_000 gives 31_000 > 30_000, so the
      // service stops; a gap of exactly 30_000 keeps it running.
      if (SystemClock.elapsedRealtime() - lastPing > PING_TIMEOUT_MS) { stopSelf(); return }
      WunaCallModule.emitTick()
      handler.postDelayed(this, 1000)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The hang-up action returns before startForeground, so it changes neither the notification
    // nor the tick.
    if (intent?.action == ACTION_HANG_UP) {
      WunaCallModule.emitHangUp()
      return START_NOT_STICKY
    }
    // The phone-call foreground type exists from API 29; 0 is passed below that.
    val fgType = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
    try {
      ServiceCompat.startForeground(this, NOTIF_ID, notification(intent), fgType)
    } catch (_: Throwable) {
      // If going foreground fails, the service stops instead of running in the background.
      stopSelf(); return START_NOT_STICKY
    }
    // Removes any pending tick before posting, so a repeated start command restarts the single
    // tick loop instead of adding a second one.
    handler.removeCallbacks(tick)
    handler.postDelayed(tick, 1000)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    handler.removeCallbacks(tick)
    super.onDestroy()
  }

  private fun notification(intent: Intent?): Notification {
    if (Build.VERSION.SDK_INT >= 26) {
      val nm = getSystemService(NotificationManager::class.java)
      // The channel is created only once, at low importance, so the ongoing-call notification
      // makes no sound.
      if (nm?.getNotificationChannel(CHANNEL) == null)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.wuna_ongoing_call), NotificationManager.IMPORTANCE_LOW))
    }
    val video = intent?.getBooleanExtra("video", false) == true
    // Request codes 1 and 2 keep the hang-up and open PendingIntents distinct; FLAG_UPDATE_CURRENT
    // refreshes their extras.
    val hangUp = PendingIntent.getService(this, 1,
      Intent(this, CallService::class.java).setAction(ACTION_HANG_UP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val openPi = PendingIntent.getActivity(this, 2,
      IncomingCall.openAppIntent(this, "wunachat://call"),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    return NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(IncomingCall.smallIcon(this))
      .setColor(0xFFB2432A.toInt())
      .setContentTitle(intent?.getStringExtra("title").orEmpty().ifEmpty { getString(R.string.wuna_ongoing_call) })
      .setContentText(getString(if (video) R.string.wuna_video_call else R.string.wuna_voice_call))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setUsesChronometer(true)
      .setContentIntent(openPi)
      .addAction(0, getString(R.string.wuna_hang_up), hangUp)
      .build()
  }
}
