package expo.modules.wunacall

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Rational
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class WunaCallLifecycle : ReactActivityLifecycleListener {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // The latest created activity becomes the tracked handle for call UI.
        WunaCallState.activity = activity
        AudioTuning.apply(activity.applicationContext)
        // A cold start from a call link has to show over the lock screen.
        if (isCallLink(activity.intent)) {
            Screen.showOverLockScreen(activity, true)
        }
    }

    override fun onResume(activity: Activity) {
        WunaCallState.activity = activity
        WunaCallState.visible = true
    }

    override fun onPause(activity: Activity) {
        WunaCallState.visible = false
    }

    override fun onDestroy(activity: Activity) {
        // Only clear when the destroyed activity IS the one we were tracking,
        // so the handle and visibility stay correct as activities shuffle.
        if (WunaCallState.activity === activity) {
            WunaCallState.visible = false
            WunaCallState.activity = null
        }
    }

    // A call link arriving at an already existing activity comes here rather
    // than through onCreate.
    override fun onNewIntent(intent: Intent?): Boolean {
        // With no tracked activity there is nothing to show over the lock screen.
        val activity = WunaCallState.activity ?: return false
        if (isCallLink(intent)) {
            Screen.showOverLockScreen(activity, true)
        }
        // Returns false either way, so this listener never reports the intent as handled.
        return false
    }

    // Enter picture-in-picture when the user leaves the app and PiP is wanted
    // (API 26–30 only).
    override fun onUserLeaveHint(activity: Activity) {
        if (!WunaCallState.pipWanted) return
        // The PiP params builder needs API 26; at API 31 and above nothing happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        ) {
            try {
                activity.enterPictureInPictureMode(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(Rational(9, 16))
                        .build()
                )
            } catch (_: Throwable) {}
        }
    }

    private fun isCallLink(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        return data.scheme == "wunachat" && data.host == "call"
    }
}
