package expo.modules.wunacall

import android.app.Activity
import java.lang.ref.WeakReference

// Process-wide call and screen state.
object WunaCallState {
  /**
   * These fields are volatile so a write on one thread is seen on others without locking.
   */
  @Volatile var visible: Boolean = false
  @Volatile var pipWanted: Boolean = false
  // Conversation that is open right now, if any.
  @Volatile var openChat: String? = null

  private var activityRef: WeakReference<Activity>? = null

  // Held weakly so the activity is not leaked.
  var activity: Activity?
    get() = activityRef?.get()
    set(value) {
      // Setting null drops the reference itself instead of wrapping null in a WeakReference.
      activityRef = if (value == null) null else WeakReference(value)
    }
}
