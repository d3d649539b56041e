// Stand-in for expo-modules-core's ReactActivityLifecycleListener (the Expo host can't run here).
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
  fun onResume(activity: Activity) {}
  fun onPause(activity: Activity) {}
  fun onDestroy(activity: Activity) {}
  fun onNewIntent(intent: Intent?): Boolean = false
  fun onUserLeaveHint(activity: Activity) {}
}
