/*
 * Reacts to Telecom callbacks for one incoming call: showing the incoming UI starts RingService,
 * answering stops the ring and opens the app through an answer deep link, rejecting stops it and
 * declines on the server, and disconnect or abort only stop it. With null info, every callback
 * does nothing.
 */
package expo.modules.wunacall

import android.content.Context
import android.telecom.Connection

// Self-managed Telecom connection for an incoming call.
class WunaConnection(private val ctx: Context, private val info: CallInfo?) : Connection() {

  override fun onShowIncomingCallUi() {
    val i = info ?: return
    RingService.start(ctx, i)
  }

  override fun onAnswer() {
    val i = info ?: return
    IncomingCall.stop(ctx, i.callId)
    try { ctx.startActivity(IncomingCall.openAppIntent(ctx, IncomingCall.deepLink(i, true))) } catch (_: Throwable) {}
  }

  override fun onAnswer(videoState: Int) = onAnswer()

  override fun onReject() {
    val i = info ?: return
    IncomingCall.stop(ctx, i.callId)
    IncomingCall.declineOnServer(i.callId, i.ringToken)
  }

  override fun onDisconnect() {
    val i = info ?: return
    IncomingCall.stop(ctx, i.callId)
  }

  override fun onAbort() {
    onDisconnect()
  }
}
