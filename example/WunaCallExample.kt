/*
 * Plays the module end to end under Robolectric, printing what each step produces. The backend is
 * set before anything else that may talk to it. The test first grants permissions, runs the
 * package's lifecycle listeners as a process start would, and builds a host whose event listener
 * prints every event. It then calls synchronous and async module functions and delivers two
 * Firebase pushes through the messaging service. Finally it reads back what the shadow system
 * services recorded and what the stub backend logged.
 */
package example

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.telecom.TelecomManager
import android.util.Base64
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.wunacall.WunaCallModule
import expo.modules.wunacall.WunaCallPackage
import expo.modules.wunacall.WunaMessagingService
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

/**
 * Plays the host app once, with Robolectric as Android: the app process starts, the Expo host
 * creates the module and calls a few of its functions, and Firebase delivers a call push and a
 * message push. It prints each result, event and posted notification.
 */
@RunWith(RobolectricTestRunner::class)
class WunaCallExample {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Runs every task due now on Robolectric's main looper; handler posts made by services and
   * callbacks only run when this is called.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Polls until the promise settles, draining the main looper each round and then sleeping 5 ms,
   * so it never returns if the promise never settles; a non-null code is printed as a rejection
   * with its message.
   */
  private fun await(p: ModuleHolder.HostPromise): String {
    while (!p.settled) { idle(); Thread.sleep(5) }
    return if (p.code == null) "resolved ${p.value}" else "rejected ${p.code}: ${p.message}"
  }

  /**
   * Each push gets a fresh service instance from setupService and runs onMessageReceived on a
   * background thread, joined before the main looper is drained; every data value is a string.
   */
  private fun push(vararg data: Pair<String, String>) {
    val svc = Robolectric.setupService(WunaMessagingService::class.java)
    thread { svc.onMessageReceived(RemoteMessage.Builder("wunachat@fcm.googleapis.com").setData(mapOf(*data)).build()) }.join()
    idle()
  }

  /**
   * use closes the stub backend when the run ends, even when a step throws.
   */
  @Test fun run() = StubBackend().use { backend ->
    println("stub backend: ${backend.url}")
    // Grants both runtime permissions up front on the shadow app, before the module is created.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
    // Runs every listener the package supplies, as at process start, before any module exists.
    WunaCallPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    val host = AppContext(app).apply { eventListeners += { name, body -> println("event $name $body") } }
    val module = ModuleHolder(WunaCallModule(), host)
    module.call("setBackend", backend.url, "example-token")

    println("getBrand -> ${module.call("getBrand")}")
    // A 32-byte key, Base64-encoded without line breaks; the same key seals and opens the file.
    val key = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)
    val plain = File(app.cacheDir, "note.txt").apply { writeText("Meet at the market at noon.") }
    val sealed = File(app.cacheDir, "note.wef")
    val opened = File(app.cacheDir, "note.out.txt")
    // sealed.length() is read only after the promise settles, so it is the size of the finished
    // write.
    println("encryptFile -> ${await(module.callAsync("encryptFile", plain.path, sealed.path, key))}, ${sealed.length()} bytes")
    println("decryptFile -> ${await(module.callAsync("decryptFile", sealed.path, opened.path, key))}: ${opened.readText()}")
    // The expiry is 600_000 ms, ten minutes past now, passed as a Double because that is how a
    // JavaScript number arrives.
    module.call("startLiveLocation", "msg-42", "share-token", key, (System.currentTimeMillis() + 600_000).toDouble(), "Ada")
    println("activeLiveLocations -> ${module.call("activeLiveLocations")}")

    push("type" to "call", "callId" to "call-1", "conversationId" to "conv-1", "callerName" to "Ada", "ringToken" to "rt-1")
    val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    println("call push -> Telecom incoming calls: ${telecom.allIncomingCalls.size}")
    push("type" to "msg", "conv" to "conv-1", "mid" to "m-1", "dk" to "dk-1", "senderName" to "Ada", "text" to "See you *soon*!")

    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    // A MessagingStyle notification prints each message as sender and text; any other falls back
    // to its title extra.
    for (n in nm.allNotifications) {
      val lines = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages
        ?.map { "${it.person?.name}: ${it.text}" }
      println("notification [${n.channelId}] ${lines ?: n.extras.getCharSequence("android.title")}")
    }
    // Each nextStartedService read takes one started intent; it yields null once none are left,
    // which ends generateSequence.
    println("services started: ${generateSequence { shadowOf(app).nextStartedService }.map { it.component?.shortClassName }.toList()}")
    // Gives work still running on background threads time to reach the stub before its log is
    // read.
    Thread.sleep(500)
    println("backend received: ${URL("${backend.url}/log").readText()}")
    // Destroys the module last, after every check that depends on it.
    module.destroy()
  }
}
