/*
 * A no-argument function object that yields the KType of non-null String.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringArgType28 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
