/*
 * Points the activity's hardware volume keys at the voice-call stream when on, and hands the
 * choice back to the default when off.
 */
package expo.modules.wunacall

import android.app.Activity
import android.media.AudioManager

class VolumeControlToggle(
    private val activity: Activity,
    private val on: Boolean
) : Runnable {

    override fun run() {
        if (on) {
            activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        } else {
            // USE_DEFAULT_STREAM_TYPE lets the system pick which stream the volume keys adjust
            // again.
            activity.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
        }
    }

}
