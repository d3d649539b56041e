/*
 * Calls CallService.ping() and returns Unit; any arguments are ignored.
 */
package expo.modules.wunacall

class PingCallService : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    CallService.ping()
    return Unit
  }
}
