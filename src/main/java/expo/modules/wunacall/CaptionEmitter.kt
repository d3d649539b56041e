/*
 * Forwards caption text and whether it is final as an onCaption event through the module; any
 * Throwable raised while building or sending the bundle is caught and dropped.
 */
package expo.modules.wunacall

import androidx.core.os.bundleOf

class CaptionEmitter(
    private val module: WunaCallModule
) : (String, Boolean) -> Unit {

    override fun invoke(text: String, isFinal: Boolean) {
        try {
            module.sendEvent(
                "onCaption",
                bundleOf(
                    "text" to text,
                    "final" to isFinal
                )
            )
        } catch (_: Throwable) {
        }
    }

}
