/*
 * Sends the given code as an onSmsCode event through the module, catching and dropping any
 * Throwable so a failed send never reaches the caller.
 */
package expo.modules.wunacall

import androidx.core.os.bundleOf

class SmsCodeEmitter(
    private val module: WunaCallModule
) : (String) -> Unit {

    override fun invoke(code: String) {
        try {
            module.sendEvent(
                "onSmsCode",
                bundleOf("code" to code)
            )
        } catch (_: Throwable) {
        }
    }

}
