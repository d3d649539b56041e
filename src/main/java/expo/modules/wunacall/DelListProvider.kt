/*
 * Ignores its arguments and always returns a one-element list holding "del1".
 */
package expo.modules.wunacall

class DelListProvider : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return listOf("del1")
  }
}
