/*
 * Builds Telecom connections for incoming calls. Call data is read from the nested incoming-call
 * extras bundle, or from the top-level extras when that is absent. Data CallInfo cannot parse
 * yields a connection disconnected with an error. Valid calls become VoIP connections,
 * self-managed on API 25 and up, set ringing and tracked by call id. If Telecom fails to create
 * the connection, ringing falls back to RingService.
 */
package expo.modules.wunacall

import android.os.Build
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

class WunaConnectionService : ConnectionService() {

  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?
  ): Connection {
    val extras = request?.extras
    val bundle = extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: extras
    val info = CallInfo.from(bundle)

    val conn = WunaConnection(applicationContext, info)
    if (info == null) {
      conn.setDisconnected(DisconnectCause(DisconnectCause.ERROR))
      return conn
    }
    if (Build.VERSION.SDK_INT >= 25) {
      conn.connectionProperties = Connection.PROPERTY_SELF_MANAGED
    }
    conn.audioModeIsVoip = true
    conn.setAddress(request?.address, TelecomManager.PRESENTATION_ALLOWED)
    conn.setCallerDisplayName(info.displayName, TelecomManager.PRESENTATION_ALLOWED)
    conn.setRinging()
    Telecom.track(info.callId, conn)
    return conn
  }

  override fun onCreateIncomingConnectionFailed(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?
  ) {
    // Telecom refused the connection: ring through our own service instead.
    val extras = request?.extras
    val bundle = extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: extras
    val info = CallInfo.from(bundle) ?: return
    // A call that IncomingCall already reports as done is not rung again.
    if (IncomingCall.isDone(info.callId)) return
    RingService.start(applicationContext, info)
  }
}
