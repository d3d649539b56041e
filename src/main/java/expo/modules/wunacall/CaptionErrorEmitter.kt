/*
 * Sends the given reason as an onCaptionError event through the module, catching and dropping any
 * Throwable so a failed send never reaches the caller.
 */
package expo.modules.wunacall

import androidx.core.os.bundleOf

class CaptionErrorEmitter(
    private val module: WunaCallModule
) : (String) -> Unit {

    override fun invoke(reason: String) {
        try {
            module.sendEvent(
                "onCaptionError",
                bundleOf("reason" to reason)
            )
        } catch (_: Throwable) {
        }
    }

}
