package expo.modules.wunacall

import android.content.Context
import com.livekit.reactnative.LiveKitReactNative

/** Sets up the call audio once per process, before any call (live captions read its samples). */
object AudioTuning {
  @Volatile private var applied = false

  @Synchronized
  fun apply(ctx: Context) {
    if (applied) return
    LiveKitReactNative.setup(ctx.applicationContext)
    applied = true
  }
}
