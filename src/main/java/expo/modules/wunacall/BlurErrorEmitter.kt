/*
 * Sends an onBlurError event with the fixed reason "unsupported" through the module, catching and
 * dropping any Throwable so the caller never sees a failure.
 */
package expo.modules.wunacall

import androidx.core.os.bundleOf

class BlurErrorEmitter(
    private val module: WunaCallModule
) : () -> Unit {

    override fun invoke() {
        try {
            module.sendEvent(
                "onBlurError",
                bundleOf("reason" to "unsupported")
            )
        } catch (_: Throwable) {
        }
    }

}
