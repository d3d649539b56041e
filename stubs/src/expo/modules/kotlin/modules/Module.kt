// Stand-in for expo-modules-core's Module (the React Native / Expo host can't run here).
// sendEvent hands the event to the ModuleHolder that hosts the module.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder

abstract class Module {
  internal var holder: ModuleHolder<*>? = null

  val appContext: AppContext
    get() = holder?.appContext ?: throw IllegalStateException("The module is not hosted yet")

  fun sendEvent(name: String, body: Bundle? = Bundle.EMPTY) {
    holder?.emit(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}
