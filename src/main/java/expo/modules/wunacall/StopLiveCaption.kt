/*
 * Calls LiveCaption.stop() and returns Unit, whatever arguments are passed.
 */
package expo.modules.wunacall

class StopLiveCaption : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    LiveCaption.stop()
    return Unit
  }
}
