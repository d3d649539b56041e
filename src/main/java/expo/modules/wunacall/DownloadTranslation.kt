/*
 * Casts args[0] to String and args[1] to Boolean, then passes both and the promise to
 * Translate.download.
 */
package expo.modules.wunacall

import expo.modules.kotlin.Promise

class DownloadTranslation : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    Translate.download(args[0] as String, args[1] as Boolean, promise)
  }
}
