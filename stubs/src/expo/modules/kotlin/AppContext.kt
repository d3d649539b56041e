// Stand-in for expo-modules-core's AppContext (the React Native / Expo host can't run here):
// the host's context and current activity, and the JS listeners that events reach.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null

  /** JS side: every event a hosted module sends, by name with its body. */
  val eventListeners = CopyOnWriteArrayList<(String, Bundle?) -> Unit>()
}
