package expo.modules.wunacall

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

// Handles call and chat pushes itself and forwards every other event to the
// Expo notifications delegate, which is looked up reflectively.
class WunaMessagingService : FirebaseMessagingService() {

  /**
   * This is lazy and nullable: if expo-notifications is absent or its constructor throws, every
   * forward becomes a no-op.
   */
  private val expoDelegate: Any? by lazy {
    try {
      Class.forName("expo.modules.notifications.service.delegates.FirebaseMessagingDelegate")
        .getConstructor(Context::class.java)
        .newInstance(this)
    } catch (t: Throwable) {
      null
    }
  }

  /**
   * A null argType selects the no-argument overload, and reflection failures are swallowed.
   */
  private fun forward(method: String, arg: Any?, argType: Class<*>?) {
    val d = expoDelegate ?: return
    try {
      if (argType == null) d.javaClass.getMethod(method).invoke(d)
      else d.javaClass.getMethod(method, argType).invoke(d, arg)
    } catch (_: Throwable) {}
  }

  // Extract the payload from the data map or from its JSON `body`.
  // null → this push is not one of ours; hand it to expo-notifications.
  private fun callData(msg: RemoteMessage): JSONObject? {
    val data = msg.data
    // A top-level type match wins, and the whole data map becomes the payload, with every value
    // kept as a string.
    if (data["type"] in setOf("call", "call_cancel", "msg", "msg_del")) return JSONObject(data.toMap())
    // With no matching type and no body, the push belongs to expo-notifications.
    val body = data["body"] ?: return null
    // A body that is not valid JSON, or has another type, is also handed on.
    return try {
      val o = JSONObject(body)
      if (o.optString("type") in setOf("call", "call_cancel", "msg", "msg_del")) o else null
    } catch (_: Throwable) { null }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = callData(message)
    if (data == null) {
      forward("onMessageReceived", message, RemoteMessage::class.java)
      return
    }
    // If one of our handlers throws, the same push goes to expo, so expo may show it too.
    try {
      // A call push whose info cannot be parsed is dropped without forwarding.
      when (data.optString("type")) {
        "call" -> CallInfo.from(data)?.let { IncomingCall.onIncoming(applicationContext, it) }
        "call_cancel" -> IncomingCall.onCancelled(applicationContext, data.optString("callId"), data.optString("status"))
        "msg" -> MessageNotifier.onMessage(applicationContext, data)
        "msg_del" -> MessageNotifier.onDeleted(applicationContext, data.optString("conv"), data.optString("mid"))
      }
    } catch (_: Throwable) {
      // On failure, let the Expo delegate handle the push.
      forward("onMessageReceived", message, RemoteMessage::class.java)
    }
  }

  override fun onNewToken(token: String) {
    forward("onNewToken", token, String::class.java)
  }

  override fun onDeletedMessages() {
    forward("onDeletedMessages", null, null)
  }
}
