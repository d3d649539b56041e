package expo.modules.wunacall

import expo.modules.kotlin.Promise

public class `WunaCallModule$definition$lambda$64$$inlined$AsyncFunctionWithPromise$24` : Function2<Array<Any?>, Promise, Unit> {
  /**
   * Index 0 must be a String and index 1 a Boolean.
   */
  override fun invoke(os: Array<Any?>, promise: Promise) {
    val o = os[0]
    // A wrong or null value fails these casts before download is called.
    val booleanValue = os[1] as Boolean
    val s = o as String
    Translate.download(s, booleanValue, promise)
  }
}
