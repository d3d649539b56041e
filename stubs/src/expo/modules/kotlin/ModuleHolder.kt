// Stand-in for the Expo host (expo-modules-core's ModuleHolder and the JS runtime that calls it).
// It creates a module in an app context, runs its definition and hooks, calls its functions by
// name with JS values (numbers arrive as Double and are converted to the declared type), runs
// AsyncFunction bodies off the main thread and settles them through a Promise (Unit comes back as
// null, JS undefined), and hands sent events to the app context's listeners.
package expo.modules.kotlin

import android.app.Activity
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.Executors
import kotlin.reflect.KType

class ModuleHolder<T : Module>(val module: T, val appContext: AppContext) {
  val definition: ModuleDefinitionData

  init {
    module.holder = this
    definition = module.definition()
    definition.onCreate?.invoke()
  }

  /** A Promise the host waits on, as JS would await it. */
  class HostPromise : Promise {
    @Volatile var settled = false; private set
    @Volatile var value: Any? = null; private set
    @Volatile var code: String? = null; private set
    @Volatile var message: String? = null; private set

    override fun resolve(value: Any?) = settle { this.value = value }
    override fun reject(code: String, message: String?, cause: Throwable?) = settle {
      this.code = code; this.message = message
    }

    @Synchronized private fun settle(set: () -> Unit) {
      if (settled) return
      set()
      settled = true
    }
  }

  private val queue = Executors.newCachedThreadPool()

  private fun function(name: String, async: Boolean): FunctionDefinition =
    definition.functions[name]?.takeIf { it.async == async }
      ?: throw IllegalArgumentException("${definition.name} has no ${if (async) "async " else ""}function $name")

  private fun convert(value: Any?, type: KType): Any? = when {
    value == null -> if (type.isMarkedNullable) null else throw IllegalArgumentException("null for $type")
    type.classifier == Int::class -> (value as Number).toInt()
    type.classifier == Double::class -> (value as Number).toDouble()
    else -> value
  }

  private fun arguments(f: FunctionDefinition, args: Array<out Any?>): Array<Any?> {
    val types = if (f.takesPromise) f.argTypes.dropLast(1) else f.argTypes
    require(args.size == types.size) { "expected ${types.size} arguments, got ${args.size}" }
    return Array(types.size) { convert(args[it], types[it]) }
  }

  /** A synchronous Function, called from JS. */
  fun call(name: String, vararg args: Any?): Any? {
    val f = function(name, false)
    return f.body(arguments(f, args)).takeUnless { it == Unit }
  }

  /** An AsyncFunction, called from JS: the body runs on the module queue. */
  fun callAsync(name: String, vararg args: Any?): HostPromise {
    val f = function(name, true)
    val promise = HostPromise()
    queue.execute {
      try {
        val a = arguments(f, args)
        if (f.takesPromise) f.body(arrayOf(*a, promise)) else promise.resolve(f.body(a).takeUnless { it == Unit })
      } catch (e: Throwable) {
        promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
      }
    }
    return promise
  }

  fun startObserving() { definition.onStartObserving?.invoke() }
  fun stopObserving() { definition.onStopObserving?.invoke() }

  fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) {
    definition.onActivityResult?.invoke(activity, payload)
  }

  fun destroy() {
    definition.onDestroy?.invoke()
    queue.shutdown()
  }

  internal fun emit(name: String, body: android.os.Bundle?) {
    if (name !in definition.events) throw IllegalArgumentException("event $name is not declared")
    appContext.eventListeners.forEach { it(name, body) }
  }
}
