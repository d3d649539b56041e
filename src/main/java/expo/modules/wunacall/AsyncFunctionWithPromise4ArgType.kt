/*
 * Returns the reflected KType of non-null Int each time it is invoked.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromise4ArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
