/*
 * Sets the shared WunaCallModule.incomingListeners flag that DisableIncomingListeners clears.
 */
package expo.modules.wunacall

object EnableIncomingListeners : () -> Unit {
    override fun invoke() {
        WunaCallModule.incomingListeners = true
    }
}
