package expo.modules.wunacall

import android.app.Activity
import android.view.WindowManager

class SecureWindowToggle(
    private val on: Boolean,
    private val activity: Activity
) : Runnable {

    /**
     * "on" adds FLAG_SECURE, blocking screenshots and recording of this window; off clears it.
     */
    override fun run() {
        if (on) {
            activity.window.addFlags(
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            activity.window.clearFlags(
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

}
