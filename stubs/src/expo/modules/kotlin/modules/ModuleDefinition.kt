// Stand-in for expo-modules-core's module definition DSL (the React Native / Expo host can't run here).
// It records what the module declares; ModuleHolder runs it.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FunctionDefinition(val async: Boolean, val argTypes: List<KType>, val body: (Array<Any?>) -> Any?) {
  /** A promise-based AsyncFunction takes the Promise as its last parameter. */
  val takesPromise: Boolean get() = argTypes.lastOrNull()?.classifier == Promise::class
}

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onStartObserving: (() -> Unit)?,
  val onStopObserving: (() -> Unit)?,
  val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = LinkedHashSet<String>()
  private val functions = LinkedHashMap<String, FunctionDefinition>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onStartObserving: (() -> Unit)? = null
  private var onStopObserving: (() -> Unit)? = null
  private var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnStartObserving(body: () -> Unit) { onStartObserving = body }
  fun OnStopObserving(body: () -> Unit) { onStopObserving = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }

  @PublishedApi
  internal fun define(name: String, async: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(async, types, body)
  }

  fun Function(name: String, body: () -> Any?) = define(name, false, emptyList()) { body() }

  /**
   * Function is offered here only for zero, one, two, three and five parameters, and AsyncFunction
   * only for two, three, four, six and eight. expo-modules-core declares both for every count from
   * zero to eight, so a module using another count builds against Expo but not against this stub.
   */
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    define(name, false, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    define(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    define(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> Function(
    name: String, crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = define(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4)
  }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> R,
  ) = define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified P7> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6, P7) -> R,
  ) = define(
    name, true,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>(), typeOf<P7>()),
  ) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6, a[7] as P7) }

  fun build() = ModuleDefinitionData(
    name, events, functions, onCreate, onDestroy, onStartObserving, onStopObserving, onActivityResult,
  )
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
