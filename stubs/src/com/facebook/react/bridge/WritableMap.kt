// Stand-in for React Native's WritableMap (the JS bridge can't run here): a map of JS values.
package com.facebook.react.bridge

class WritableMap(private val values: Map<String, Any?>) {
  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
