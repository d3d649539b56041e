/*
 * Hands incoming calls to Android's Telecom service as self-managed calls, and keeps the resulting
 * connections by call id so they can be ended later. addIncoming registers the app's phone
 * account, then asks Telecom for the call, and returns false when that cannot happen. track stores
 * a connection, and end removes, disconnects and destroys it.
 */
package expo.modules.wunacall

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import java.util.concurrent.ConcurrentHashMap

/** Self-managed Telecom calls through WunaConnectionService. */
object Telecom {
  private val connections = ConcurrentHashMap<String, Connection>()

  fun track(callId: String, conn: Connection) {
    connections[callId] = conn
  }

  /** False when Telecom can't take the call, so the caller rings by itself. */
  fun addIncoming(ctx: Context, info: CallInfo): Boolean {
    // Self-managed calls need API 26.
    if (Build.VERSION.SDK_INT < 26) return false
    return try {
      val tm = ctx.getSystemService(TelecomManager::class.java) ?: return false
      val handle = PhoneAccountHandle(ComponentName(ctx, WunaConnectionService::class.java), "wunachat")
      tm.registerPhoneAccount(
        PhoneAccount.builder(handle, "Wunachat").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build()
      )
      tm.addNewIncomingCall(handle, Bundle().apply { putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, info.toBundle()) })
      true
    } catch (_: Throwable) {
      false
    }
  }

  fun end(callId: String) {
    // The entry is removed first, so a repeated end for the same id returns at once.
    val conn = connections.remove(callId) ?: return
    runCatching {
      conn.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
      conn.destroy()
    }
  }
}
