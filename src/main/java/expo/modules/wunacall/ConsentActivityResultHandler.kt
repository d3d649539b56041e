/*
 * Filters activity results: only those whose request code equals SmsCode.REQUEST reach
 * SmsCode.onConsent, with their result code and data; all others are dropped.
 */
package expo.modules.wunacall

import android.app.Activity
import expo.modules.kotlin.events.OnActivityResultPayload

class ConsentActivityResultHandler : Function2<Activity, OnActivityResultPayload, Unit> {
  override fun invoke(sender: Activity, payload: OnActivityResultPayload) {
    // Result of the SMS user-consent request
    if (payload.requestCode == SmsCode.REQUEST) {
      SmsCode.onConsent(payload.resultCode, payload.data)
    }
  }
}
