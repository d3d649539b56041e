/*
 * Rings an incoming call natively, as a foreground service with a full-screen call notification
 * that opens IncomingCallActivity. onStartCommand always goes foreground first. Without a valid
 * call, or for a finished one, it drops the notification and stops. Otherwise it starts Ringer and
 * schedules IncomingCall.stop at the call's expiry. The service ends through stop; onDestroy then
 * clears every expiry timer and silences Ringer.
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

/** Rings an incoming call by itself: full-screen call notification plus Ringer. */
class RingService : Service() {

  companion object {
    private const val CHANNEL = "wunachat_calls"
    private const val NOTIF_ID = 7701

    fun start(ctx: Context, info: CallInfo) {
      // A finished call never triggers a foreground start.
      if (IncomingCall.isDone(info.callId)) return
      try {
        ContextCompat.startForegroundService(ctx, Intent(ctx, RingService::class.java).putExtras(info.toBundle()))
      } catch (_: Throwable) {}
    }

    fun stop(ctx: Context) {
      try { ctx.stopService(Intent(ctx, RingService::class.java)) } catch (_: Throwable) {}
    }
  }

  private val handler = Handler(Looper.getMainLooper())

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Null when the extras carry no callId.
    val info = CallInfo.from(intent?.extras)
    val fgType = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
    try {
      // A service started with startForegroundService has to go foreground even when it stops at once.
      ServiceCompat.startForeground(this, NOTIF_ID, notification(info), fgType)
    } catch (_: Throwable) {
      stopSelf(); return START_NOT_STICKY
    }
    // The call may have finished between start and this command, so it is checked again here.
    if (info == null || IncomingCall.isDone(info.callId)) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY
    }
    // Ringer.start does nothing while it is already ringing, so a second call keeps the ring that
    // is already going.
    Ringer.start(this)
    // Each call's expiry is posted under its callId, so a newer call keeps the older one's.
    handler.removeCallbacksAndMessages(info.callId)
    if (info.expiresAt > 0) {
      // postAtTime runs on the uptime clock while expiresAt is wall-clock time, so only the
      // remaining time is carried over. Example: expiry 10_000 ms from now fires at uptime +
      // 10_000; an expiry already past is coerced to 0 and fires at once.
      handler.postAtTime({ IncomingCall.stop(this, info.callId) }, info.callId,
        SystemClock.uptimeMillis() + (info.expiresAt - System.currentTimeMillis()).coerceAtLeast(0))
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // A null token removes every pending expiry at once.
    handler.removeCallbacksAndMessages(null)
    Ringer.stop()
    super.onDestroy()
  }

  /**
   * With a null call, the notification gets an empty title and the voice-call text.
   */
  private fun notification(info: CallInfo?): Notification {
    if (Build.VERSION.SDK_INT >= 26) {
      val nm = getSystemService(NotificationManager::class.java)
      if (nm?.getNotificationChannel(CHANNEL) == null)
        // High importance lets the call notification show as heads-up and full screen.
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.wuna_calls_channel), NotificationManager.IMPORTANCE_HIGH))
    }
    val screen = Intent(this, IncomingCallActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
    info?.let { screen.putExtras(it.toBundle()) }
    // Request code 0 and FLAG_UPDATE_CURRENT make the newest call's extras replace those of an
    // earlier pending intent.
    val pi = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    return NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(IncomingCall.smallIcon(this))
      .setColor(0xFFB2432A.toInt())
      .setContentTitle(info?.displayName ?: "")
      .setContentText(getString(if (info?.video == true) R.string.wuna_incoming_video else R.string.wuna_incoming_voice))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setContentIntent(pi)
      .setFullScreenIntent(pi, true)
      .build()
  }
}
