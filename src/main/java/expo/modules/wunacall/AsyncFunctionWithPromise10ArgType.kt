/*
 * Yields the Kotlin reflection type for Int each time it is invoked.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromise10ArgType : () -> KType {
    override fun invoke() = typeOf<Int>()
}
