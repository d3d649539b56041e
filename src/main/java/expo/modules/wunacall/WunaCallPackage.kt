/*
 * Registers two Expo hooks: an application listener whose onCreate runs AudioTuning.apply before
 * IncomingCall.init with the Application, and one new WunaCallLifecycle per call as the React
 * activity lifecycle listener.
 */
package expo.modules.wunacall

import android.app.Application
import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class WunaCallPackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> {
    // Apply audio tuning as soon as the application is created.
    return listOf(object : ApplicationLifecycleListener {
      override fun onCreate(application: Application) {
        AudioTuning.apply(application)
        IncomingCall.init(application)
      }
    })
  }

  override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> {
    return listOf(WunaCallLifecycle())
  }
}
