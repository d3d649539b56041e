/*
 * Looks up the module's app context current activity afresh on each call, so the result can be
 * null.
 */
package expo.modules.wunacall

import android.app.Activity

class CurrentActivityProvider(
    private val module: WunaCallModule
) : () -> Activity? {

    override fun invoke(): Activity? {
        return module.appContext.currentActivity
    }

}
