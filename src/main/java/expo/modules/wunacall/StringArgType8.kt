/*
 * Returns the reflected Kotlin type for String on every invocation.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringArgType8 : Function0<KType> {
  override fun invoke(): KType =
    typeOf<String>()
}
