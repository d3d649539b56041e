/*
 * Yields the KType of nullable String, so null stays a valid value.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableStringArgType30 : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
