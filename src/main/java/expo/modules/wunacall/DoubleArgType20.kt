/*
 * A no-argument function object that yields the KType of non-null Double.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DoubleArgType20 : Function0<KType> {
  override fun invoke(): KType = typeOf<Double>()
}
