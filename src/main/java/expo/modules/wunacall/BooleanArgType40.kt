/*
 * A no-argument function object that yields the KType of non-null Boolean.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanArgType40 : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
