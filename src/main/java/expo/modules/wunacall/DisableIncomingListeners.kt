/*
 * Clears the shared WunaCallModule.incomingListeners flag that EnableIncomingListeners sets to
 * true.
 */
package expo.modules.wunacall

object DisableIncomingListeners : () -> Unit {
    override fun invoke() {
        WunaCallModule.incomingListeners = false
    }
}
