/*
 * Keeps the device location flowing, encrypted per share, to a relay for every active live share
 * while the app is backgrounded. Callers use the companion's start and stop to edit the
 * process-wide shares map. The map is mirrored to SharedPreferences so a restarted service can
 * reload it. The service registers GPS and network listeners once per instance and filters fixes
 * in onLocationChanged. send seals one payload per share with lock and posts it off the main
 * thread. A 20-second tick expires shares and re-sends a stale fix.
 */
package expo.modules.wunacall

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Android foreground service that sends the device location, encrypted
 * (AES-GCM with AAD = "wunachat-live|<mid>"), for each active live share while
 * the app is in the background.
 */
class LiveLocationService : Service(), LocationListener {

  /**
   * until is epoch milliseconds compared against System.currentTimeMillis(). key is a base64 AES
   * key consumed by lock, and mid is the map key.
   */
  data class Share(val mid: String, val token: String, val key: String, val until: Long, val title: String)

  companion object {
    private const val CHANNEL = "wunachat_live"
    private const val NOTIF_ID = 7731
    const val ACTION_STOP = "stop"

    /**
     * Shared by the companion callers, the main-thread listener and tick, and the worker threads
     * in stop. A start with an existing mid replaces that entry.
     */
    val shares = ConcurrentHashMap<String, Share>()

    private const val PREFS = "wunachat_live"

    // Persist active shares so a restarted service (START_STICKY after a kill)
    // can resume sending.
    @Synchronized
    private fun save(ctx: Context) {
      // Rewrites the whole list each time, so a removal persists by omission. apply() writes
      // asynchronously.
      val arr = JSONArray()
      shares.values.forEach { s ->
        arr.put(JSONObject().put("mid", s.mid).put("token", s.token).put("key", s.key).put("until", s.until).put("title", s.title))
      }
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("shares", arr.toString()).apply()
    }

    private fun restore(ctx: Context) {
      // Only fills an empty map, so in-memory shares win over the stored copy. A parse failure is
      // swallowed, keeping any entries already read.
      if (shares.isNotEmpty()) return
      try {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("shares", "[]") ?: "[]"
        val arr = JSONArray(raw)
        for (i in 0 until arr.length()) {
          val o = arr.getJSONObject(i)
          // A missing title becomes an empty string, which the notification text later skips.
          val s = Share(o.getString("mid"), o.getString("token"), o.getString("key"), o.getLong("until"), o.optString("title"))
          if (s.until > System.currentTimeMillis()) shares[s.mid] = s
        }
      } catch (_: Throwable) {}
    }

    fun hasPermission(ctx: Context): Boolean {
      return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    }

    fun start(ctx: Context, mid: String, token: String, key: String, until: Long, title: String) {
      // Without fine or coarse permission the request is dropped silently and nothing is stored.
      if (!hasPermission(ctx)) return
      shares[mid] = Share(mid, token, key, until, title)
      save(ctx)
      try {
        // If the service is already running, this reaches onStartCommand again, which rebuilds the
        // notification but does not re-register listeners.
        ContextCompat.startForegroundService(ctx, Intent(ctx, LiveLocationService::class.java))
      } catch (_: Throwable) {
        // Rolls back the share and its persisted copy when the service cannot be started.
        shares.remove(mid)
        save(ctx)
      }
    }

    fun stop(ctx: Context, mid: String?) {
      // A null mid stops every share. An unknown mid yields nothing to stop but still saves and
      // may stop an empty service.
      val targets = if (mid != null) listOfNotNull(shares[mid]) else shares.values.toList()
      for (s in targets) {
        shares.remove(s.mid)
        Thread {
          // The network post runs on its own thread so callers on the main thread do not block.
          IncomingCall.post("live_stop", JSONObject().put("mid", s.mid).put("token", s.token))
        }.start()
      }
      save(ctx)
      if (shares.isEmpty()) {
        try { ctx.stopService(Intent(ctx, LiveLocationService::class.java)) } catch (_: Throwable) {}
      }
    }

    fun active(): List<String> = Collections.list(shares.keys())

    // AES-GCM seal with AAD "wunachat-live|mid" — nonce(12) + ciphertext+tag, base64.
    fun lock(keyB64: String, mid: String, text: String): String {
      // AES requires a 16, 24 or 32 byte key, otherwise init throws. A fresh random 12-byte nonce
      // is drawn per call. For a 30-byte plaintext, nonce plus ciphertext plus 16-byte tag is 58
      // bytes, which encodes to 80 base64 characters.
      val key = Base64.decode(keyB64, Base64.DEFAULT)
      val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
      cipher.updateAAD("wunachat-live|$mid".toByteArray(Charsets.UTF_8))
      val ct = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
      return Base64.encodeToString(nonce + ct, Base64.NO_WRAP)
    }
  }

  private val handler = Handler(Looper.getMainLooper())
  private var lm: LocationManager? = null
  private var last: Location? = null
  private var lastSent = 0L

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification's stop action sends this action.
    if (intent?.action == ACTION_STOP) { stop(this, null); stopSelf(); return START_NOT_STICKY }
    restore(this)  // maybe recovering from a kill — reload persisted shares
    val fgType = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
    try {
      // startForeground runs before the empty check so a startForegroundService call is always
      // answered, even when there is nothing to share.
      ServiceCompat.startForeground(this, NOTIF_ID, notification(), fgType)
    } catch (_: Throwable) {
      stopSelf(); return START_NOT_STICKY
    }
    if (shares.isEmpty()) { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY }

    // lm is null only on the first start of this instance, so listeners and the tick loop are set
    // up once.
    if (lm == null) {
      lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
      for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        try {
          if (lm?.isProviderEnabled(provider) == true) {
            // Updates arrive at least 15 s and 10 m apart, on the main looper, so the listener,
            // tick and stop share one thread.
            lm?.requestLocationUpdates(provider, 15000L, 10f, this, Looper.getMainLooper())
          }
          // The cached fix goes through the same filter and may be sent immediately.
          lm?.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
        } catch (_: Throwable) {}
      }
      tick()
    }
    return START_STICKY
  }

  // Expire shares whose end time passed; keep a slow heartbeat to relays as well.
  private fun tick() {
    handler.postDelayed({
      val now = System.currentTimeMillis()
      val expired = shares.values.filter { it.until <= now }
      expired.forEach { stop(this, it.mid) }
      // stopSelf leads to onDestroy, which clears the handler, and returning here skips the
      // reschedule.
      if (shares.isEmpty()) { stopSelf(); return@postDelayed }
      // Re-send the last known fix if we haven't had an update (stationary user
      // stops firing location callbacks) so the relay copy doesn't go stale.
      last?.let { loc -> if (now - lastSent > 18000L) send(loc) }
      tick()
    }, 20000L)
  }

  private fun send(loc: Location) {
    // Stamped before the posts run, so the throttle counts attempts, not deliveries.
    lastSent = System.currentTimeMillis()
    val payload = JSONObject()
      .put("lat", loc.latitude).put("lng", loc.longitude)
      .put("acc", loc.accuracy.toDouble()).put("at", loc.time).toString()
    // Snapshot taken now, so shares added later wait for the next send.
    val targets = shares.values.toList()
    Thread {
      for (s in targets) {
        try {
          val reply = IncomingCall.post("live_update", JSONObject()
            .put("mid", s.mid).put("token", s.token)
            .put("enc", lock(s.key, s.mid, payload)))
          // A literal "false" reply ends that share, and stop is posted back to the main thread.
          if (reply?.trim() == "false") handler.post { stop(this, s.mid) }
        } catch (_: Throwable) {}
      }
    }.start()
  }

  override fun onLocationChanged(location: Location) {
    // accept if accurate-ish (or the previous fix is older than 30 s), and send at most every 8 s
    if (last != null && !(location.accuracy <= (last?.accuracy ?: Float.MAX_VALUE) + 20 || location.time - (last?.time ?: 0) > 30000)) return
    last = location
    // An accepted fix within 8 s of the last send is only stored, and tick may re-send it later.
    if (System.currentTimeMillis() - lastSent > 8000L) send(location)
  }

  @Deprecated("old Android")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
  override fun onProviderEnabled(provider: String) {}
  override fun onProviderDisabled(provider: String) {}

  override fun onDestroy() {
    // Cancels the pending tick so it cannot run against a destroyed service.
    handler.removeCallbacksAndMessages(null)
    try { lm?.removeUpdates(this) } catch (_: Throwable) {}
    lm = null
    super.onDestroy()
  }

  private fun notification(): Notification {
    if (Build.VERSION.SDK_INT >= 26) {
      val nm = getSystemService(NotificationManager::class.java)
      if (nm?.getNotificationChannel(CHANNEL) == null)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.wuna_live_channel), NotificationManager.IMPORTANCE_LOW))
    }
    // Request codes 1 and 2 keep the stop and open PendingIntents distinct.
    val stopPi = PendingIntent.getService(this, 1,
      Intent(this, LiveLocationService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val openPi = PendingIntent.getActivity(this, 2,
      IncomingCall.openAppIntent(this, "wunachat://chats"),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // Reflects the shares present when the notification is built, at each startForeground.
    val who = shares.values.map { it.title }.filter { it.isNotEmpty() }.joinToString(", ")
    return NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(IncomingCall.smallIcon(this))
      .setColor(0xFFB2432A.toInt())
      .setContentTitle(getString(R.string.wuna_live_sharing))
      .setContentText(who)
      .setOngoing(true)
      .setContentIntent(openPi)
      .addAction(0, getString(R.string.wuna_live_stop), stopPi)
      .build()
  }
}
