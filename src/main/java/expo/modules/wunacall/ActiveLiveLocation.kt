/*
 * Ignores its arguments and returns whatever LiveLocationService.active() reports.
 */
package expo.modules.wunacall

class ActiveLiveLocation : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return LiveLocationService.active()
  }
}
