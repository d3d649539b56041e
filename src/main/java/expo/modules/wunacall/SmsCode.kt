/*
 * Reads a one-time code through the SMS User Consent API. start stores the callback, replaces any
 * earlier receiver and asks Play services to watch for one consent message. On a successful
 * broadcast, the receiver starts the consent screen for result from the current activity.
 * onConsent then takes the screen's result, pulls the first 4–8 digit run from the SMS and hands
 * it to the latest callback.
 */
package expo.modules.wunacall

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * One-time code through the SMS User Consent API: the consent screen is started for result (4711)
 * from the current activity, and ConsentActivityResultHandler hands the result back here.
 */
object SmsCode {
  const val REQUEST = 4711
  /**
   * Example: in "Code 123456." the match is 123456. A run of nine digits gives no match, because
   * the lookarounds forbid digits on either side.
   */
  private val CODE = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

  @Volatile private var emit: ((String) -> Unit)? = null
  private var receiver: BroadcastReceiver? = null

  @Synchronized
  fun start(ctx: Context, activity: () -> Activity?, emit: (String) -> Unit) {
    val app = ctx.applicationContext
    this.emit = emit
    // Unregisters the earlier receiver so repeated starts leave only one registered.
    receiver?.let { runCatching { app.unregisterReceiver(it) } }
    val r = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        @Suppress("DEPRECATION")
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        if (status.statusCode != CommonStatusCodes.SUCCESS) return
        @Suppress("DEPRECATION")
        val consent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT) ?: return
        // The activity supplier may return null; then the consent screen is not shown. A failed
        // start is swallowed.
        try { activity()?.startActivityForResult(consent, REQUEST) } catch (_: Throwable) {}
      }
    }
    // Only senders holding SmsRetriever.SEND_PERMISSION can deliver this broadcast.
    ContextCompat.registerReceiver(app, r, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
      SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
    receiver = r
    // A null sender lets a message from any sender trigger consent.
    SmsRetriever.getClient(app).startSmsUserConsent(null)
  }

  /** The consent screen's result: the one-time code (4–8 digits) of the SMS, when allowed. */
  fun onConsent(resultCode: Int, data: Intent?) {
    if (resultCode != Activity.RESULT_OK) return
    val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
    // Only the first matching run is used.
    val code = CODE.find(message)?.value ?: return
    emit?.invoke(code)
  }
}
