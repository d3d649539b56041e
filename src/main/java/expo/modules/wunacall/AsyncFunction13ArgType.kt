/*
 * Yields the Kotlin reflection type for List<String> on every invocation.
 */
package expo.modules.wunacall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction13ArgType : () -> KType {
    override fun invoke() = typeOf<List<String>>()
}
