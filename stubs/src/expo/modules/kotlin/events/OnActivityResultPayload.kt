// Stand-in for expo-modules-core's OnActivityResultPayload (the Expo host can't run here).
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
