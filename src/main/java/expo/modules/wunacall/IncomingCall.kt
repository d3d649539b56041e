package expo.modules.wunacall

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Incoming-call routing: to JS while the app is visible and listening, else through Telecom, else
 * through RingService. Also the backend calls that the native side makes itself.
 */
object IncomingCall {
  private const val PREFS = "wunachat_call"

  /** Calls ringing now, by callId. */
  val ringing = ConcurrentHashMap<String, CallInfo>()
  // Answered, declined, cancelled or stopped calls: a late push for one of them rings nothing.
  private val done = ConcurrentHashMap.newKeySet<String>()
  // Ringing calls handed to JS: the app shows them, so they hold no native ring.
  private val inApp = ConcurrentHashMap.newKeySet<String>()

  @Volatile private var backendUrl: String? = null
  @Volatile private var token: String? = null

  /** Loads the backend setting; runs at process start, so a cold-started push process has it. */
  fun init(ctx: Context) {
    val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    backendUrl = p.getString("url", null)
    token = p.getString("token", null)
  }

  fun setBackend(ctx: Context, url: String, token: String) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("url", url).putString("token", token).apply()
    backendUrl = url
    this.token = token
  }

  fun isDone(callId: String): Boolean = callId in done

  fun onIncoming(ctx: Context, info: CallInfo) {
    if (isDone(info.callId) || ringing.containsKey(info.callId)) return
    if (info.expiresAt > 0 && info.expiresAt <= System.currentTimeMillis()) return
    ringing[info.callId] = info
    // The open app shows the call itself.
    if (WunaCallState.visible && WunaCallModule.emitIncoming(info)) { inApp += info.callId; return }
    if (!Telecom.addIncoming(ctx, info)) RingService.start(ctx, info)
  }

  fun onCancelled(ctx: Context, callId: String, status: String) {
    stop(ctx, callId)
    WunaCallModule.emitCancelled(callId, status)
  }

  fun stop(ctx: Context, callId: String) {
    done += callId
    ringing.remove(callId)
    inApp.remove(callId)
    Telecom.end(callId)
    if (ringing.keys.all { it in inApp }) {
      RingService.stop(ctx)
      Ringer.stop()
    }
    IncomingCallActivity.close(callId)
  }

  fun deepLink(info: CallInfo, answer: Boolean): String =
    "wunachat://call/${Uri.encode(info.callId)}?conv=${Uri.encode(info.conversationId)}&video=${info.video}" +
      (if (answer) "&answer=1" else "")

  /** The app's launch intent carrying `link`; a view intent for the link when there is none. */
  fun openAppIntent(ctx: Context, link: String): Intent =
    (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
      ?: Intent(Intent.ACTION_VIEW).setPackage(ctx.packageName))
      .setData(Uri.parse(link))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

  fun declineOnServer(callId: String, ringToken: String) {
    Thread { post("decline_call", JSONObject().put("callId", callId).put("ringToken", ringToken)) }.start()
  }

  /** Blocking JSON POST to `<backend>/<fn>`: the response text on 2xx, else null. Never throws. */
  fun post(fn: String, body: JSONObject): String? {
    val base = backendUrl ?: return null
    return try {
      val c = URL("${base.trimEnd('/')}/$fn").openConnection() as HttpURLConnection
      try {
        c.requestMethod = "POST"
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.takeIf { it.isNotEmpty() }?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        if (c.responseCode in 200..299) c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } else null
      } finally {
        c.disconnect()
      }
    } catch (_: Throwable) {
      null
    }
  }

  fun canNotify(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

  fun smallIcon(ctx: Context): Int = R.drawable.wuna_ic_call
}
