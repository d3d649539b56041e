package expo.modules.wunacall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.facebook.react.HeadlessJsTaskService
import org.json.JSONObject

/**
 * Handles the actions of a message notification: inline reply, inline
 * reaction and mark-read. Replies and reactions are handed to
 * WunaReplyService; if that cannot be started they are queued in
 * PendingReplies.
 */
class MessageActionReceiver : BroadcastReceiver() {

  companion object {
    const val ACTION_REACT = "expo.modules.wunacall.REACT"
    const val ACTION_READ  = "expo.modules.wunacall.MARK_READ"
    const val ACTION_REPLY = "expo.modules.wunacall.REPLY"
    const val KEY_EMOJI    = "wuna_react_emoji"
    const val KEY_TEXT     = "wuna_reply_text"
  }

  override fun onReceive(context: Context, intent: Intent) {
    val ctx = context.applicationContext
    // Intents without a conversation id are ignored for every action.
    val conv = intent.getStringExtra("conv") ?: return
    val mid = intent.getStringExtra("mid") ?: ""
    val dk  = intent.getStringExtra("dk")  ?: ""

    when (intent.action) {
      ACTION_REPLY -> {
        val text = RemoteInput.getResultsFromIntent(intent)
          ?.getCharSequence(KEY_TEXT)?.toString()?.trim().orEmpty()
        // A blank reply sends nothing and leaves the notification as it is.
        if (text.isEmpty()) return
        sendReply(ctx, conv, text, mid, dk)
      }
      ACTION_READ -> {
        MessageNotifier.clear(ctx, conv)
        ackWriteback(mid, dk, did_read = true)
      }
      ACTION_REACT -> {
        val text = RemoteInput.getResultsFromIntent(intent)
          ?.getCharSequence(KEY_EMOJI)?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        // Only send as a reaction when mid is present AND text reads as
        // emoji (at most 16 chars, no letters/digits/whitespace, every
        // codepoint >= U+2000). Anything else is sent as a normal reply.
        val isEmojiShape = text.length <= 16 &&
          text.codePoints().allMatch { cp -> cp >= 0x2000 && !Character.isLetterOrDigit(cp) && !Character.isWhitespace(cp) } &&
          text.codePointCount(0, text.length) >= 1
        // A reaction must target a message, so without mid the emoji is sent as text.
        if (mid.isEmpty() || !isEmojiShape) {
          sendReply(ctx, conv, text, mid, dk)
        } else {
          MessageNotifier.clear(ctx, conv)
          ackWriteback(mid, dk, did_read = true)
          try {
            val svc = Intent(ctx, WunaReplyService::class.java).putExtras(
              Bundle().apply {
                putString("conv", conv)
                putString("mid", mid)
                putString("emoji", text)
              }
            )
            ctx.startService(svc)
            // Reached only if startService did not throw.
            HeadlessJsTaskService.acquireWakeLockNow(ctx)
          } catch (_: Throwable) {
            // A queued reaction stores empty text and carries mid and emoji instead.
            PendingReplies.add(ctx, conv, "", mid = mid, emoji = text)
          }
        }
      }
    }
  }

  private fun sendReply(ctx: Context, conv: String, text: String, mid: String, dk: String) {
    MessageNotifier.addMyReply(ctx, conv, text)
    ackWriteback(mid, dk, did_read = true)
    try {
      val svc = Intent(ctx, WunaReplyService::class.java).putExtras(
        Bundle().apply {
          putString("conv", conv)
          putString("text", text)
          putString("mid", mid)
        }
      )
      ctx.startService(svc)
      HeadlessJsTaskService.acquireWakeLockNow(ctx)
    } catch (_: Throwable) {
      // A queued reply keeps only conv and text; mid is not stored.
      PendingReplies.add(ctx, conv, text)
    }
  }

  /**
   * Acknowledges the message ("ack_message") through IncomingCall.post on a
   * background thread. Runs with goAsync() so the receiver stays alive
   * until the request is done.
   */
  private fun ackWriteback(mid: String, dk: String, did_read: Boolean) {
    // goAsync is not called when the ack cannot be sent.
    if (mid.isEmpty() || dk.isEmpty()) return
    // Each onReceive path calls this at most once. finish() runs in finally, so the broadcast is
    // released even if post throws.
    val pending = goAsync()
    Thread {
      try {
        val body = JSONObject()
          .put("mid", mid)
          .put("dk", dk)
          .put("did_read", did_read)
        IncomingCall.post("ack_message", body)
      } finally {
        pending.finish()
      }
    }.start()
  }
}
