package expo.modules.notifications.service.delegates

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

/** In the tests' place of expo-notifications' delegate: records what it is handed. */
class FirebaseMessagingDelegate(@Suppress("unused") context: Context) {
  fun onMessageReceived(message: RemoteMessage) { calls += "onMessageReceived:${message.data["type"]}" }
  fun onNewToken(token: String) { calls += "onNewToken:$token" }
  fun onDeletedMessages() { calls += "onDeletedMessages" }

  companion object { val calls = mutableListOf<String>() }
}
