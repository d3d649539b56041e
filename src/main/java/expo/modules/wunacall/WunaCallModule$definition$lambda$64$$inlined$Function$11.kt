package expo.modules.wunacall

public class `WunaCallModule$definition$lambda$64$$inlined$Function$11` : Function1<Array<Any?>, Any?> {
  override fun invoke(os: Array<Any?>): Any? {
    // A non-Boolean or null value fails this cast before pause runs.
    val booleanValue = os[0] as Boolean
    LiveCaption.pause(booleanValue)
    // Returns Unit, so the synchronous call gives JavaScript no value.
    return Unit
  }
}
