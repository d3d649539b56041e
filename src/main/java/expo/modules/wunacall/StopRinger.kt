/*
 * Calls Ringer.stop() and returns Unit, whatever arguments are passed.
 */
package expo.modules.wunacall

class StopRinger : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    Ringer.stop()
    return Unit
  }
}
