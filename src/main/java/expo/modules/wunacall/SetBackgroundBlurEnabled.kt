/*
 * Needs a non-null Boolean first argument, else the index or cast throws.
 */
package expo.modules.wunacall

class SetBackgroundBlurEnabled : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return BackgroundBlur.setEnabled(args[0] as Boolean)
  }
}
