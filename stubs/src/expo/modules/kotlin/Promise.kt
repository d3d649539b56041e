// Stand-in for expo-modules-core's Promise (the React Native / Expo host can't run here).
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
