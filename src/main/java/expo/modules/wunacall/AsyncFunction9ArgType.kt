/*
 * Yields the Kotlin reflection type for String each time it is invoked.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction9ArgType : () -> KType {
    override fun invoke() = typeOf<String>()
}
