package expo.modules.wunacall

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import stubs.backend.StubBackend
import com.google.firebase.messaging.RemoteMessage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host for a test: the app process starts (the package's application listeners), the
 * stub backend runs on this machine, and the Expo host creates WunaCallModule, whose functions the
 * test calls by name as JS would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Hosted {
  val app: Application get() = RuntimeEnvironment.getApplication()
  lateinit var backend: StubBackend
  lateinit var appContext: AppContext
  lateinit var module: ModuleHolder<WunaCallModule>
  val events = CopyOnWriteArrayList<Pair<String, Bundle?>>()

  @Before fun host() {
    backend = StubBackend()
    WunaCallPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    appContext = AppContext(app).apply { eventListeners += { name, body -> events += name to body } }
    module = ModuleHolder(WunaCallModule(), appContext)
    call("setBackend", backend.url, "secret")
  }

  @After fun unhost() {
    activity?.let { a -> listeners(a).forEach { it.onPause(a); it.onDestroy(a) } }
    module.stopObserving()
    call("stopRinger")
    IncomingCall.ringing.clear()
    module.destroy()
    backend.close()
  }

  var activity: Activity? = null
  private fun listeners(a: Activity) = WunaCallPackage().createReactActivityLifecycleListeners(a)

  /** The app's own activity comes up (as React Native's host activity), tracked by the package. */
  fun openApp(intent: Intent = Intent(Intent.ACTION_MAIN)): Activity {
    val a = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
    listeners(a).forEach { it.onCreate(a, null); it.onResume(a) }
    appContext.currentActivity = a
    activity = a
    return a
  }

  /** Android starts the next service of `cls` that the code asked for, and runs its start command. */
  fun <T : Service> runStarted(cls: Class<T>): T {
    var intent: Intent?
    do intent = shadowOf(app).nextStartedService while (intent != null && intent.component?.className != cls.name)
    checkNotNull(intent) { "${cls.simpleName} was not started" }
    return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
  }

  fun call(name: String, vararg args: Any?): Any? = module.call(name, *args)

  /** Calls an AsyncFunction and waits for its promise, running the main looper meanwhile. */
  fun await(name: String, vararg args: Any?): ModuleHolder.HostPromise {
    val p = module.callAsync(name, *args)
    until(30_000) { p.settled }
    return p
  }

  /** Runs the main looper until `done`, or fails after `ms`. */
  fun until(ms: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  fun events(name: String): List<Bundle?> = events.filter { it.first == name }.map { it.second }

  /** An FCM push, delivered on a worker thread as Firebase does. */
  fun push(vararg data: Pair<String, String>) {
    val svc = Robolectric.setupService(WunaMessagingService::class.java)
    val msg = RemoteMessage.Builder("wunachat@fcm.googleapis.com").setData(mapOf(*data)).build()
    thread { svc.onMessageReceived(msg) }.join()
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun file(name: String, bytes: ByteArray) = java.io.File(app.cacheDir, name).apply { writeBytes(bytes) }
}
