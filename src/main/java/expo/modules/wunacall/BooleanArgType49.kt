/*
 * Returns the reflected Kotlin type for Boolean each time it is called.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanArgType49 : Function0<KType> {
  override fun invoke(): KType =
    typeOf<Boolean>()
}
