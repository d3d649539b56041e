package expo.modules.wunacall

import android.app.Activity
import android.view.WindowManager

class KeepScreenOnToggle(
    private val on: Boolean,
    private val act: Activity
) : Runnable {

    /**
     * Despite the class name, "on" adds FLAG_SECURE, blocking screenshots and recording of this
     * window.
     */
    override fun run() {
        if (on) {
            act.window.addFlags(
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            act.window.clearFlags(
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

}
