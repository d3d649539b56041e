// Stand-in for React Native's Arguments (the JS bridge can't run here).
package com.facebook.react.bridge

import android.os.Bundle

object Arguments {
  @JvmStatic
  @Suppress("DEPRECATION")
  fun fromBundle(bundle: Bundle): WritableMap =
    WritableMap(bundle.keySet().associateWith { bundle.get(it) })
}
