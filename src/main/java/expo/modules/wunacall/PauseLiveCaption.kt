/*
 * Casts args[0] to Boolean, passes it to LiveCaption.pause, and returns Unit.
 */
package expo.modules.wunacall

class PauseLiveCaption : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    LiveCaption.pause(args[0] as Boolean)
    return Unit
  }
}
