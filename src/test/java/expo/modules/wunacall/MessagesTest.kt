package expo.modules.wunacall

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import androidx.core.app.NotificationCompat
import com.facebook.react.HeadlessJsTaskService
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.delegates.FirebaseMessagingDelegate
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagesTest : Hosted() {
  private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  @Before fun allowNotifications() {
    // Grants POST_NOTIFICATIONS before each test so the module is allowed to post.
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
  }

  /**
   * Finds the conversation's notification by the tag and id the module posts under; returns null
   * when none is showing.
   */
  private fun shown(conv: String): Notification? = nm.getNotification("wunachat-msg", conv.hashCode())

  /**
   * Reads each message line back out of the MessagingStyle; fails if no notification is showing.
   */
  private fun lines(conv: String): List<String> =
    NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown(conv)!!)!!.messages.map { it.text.toString() }

  /**
   * A plain message push whose dk value, built from the mid, the ack is expected to echo.
   */
  private fun msg(conv: String, mid: String, vararg extra: Pair<String, String>) =
    push("type" to "msg", "conv" to conv, "mid" to mid, "dk" to "dk-$mid", "senderName" to "Ada", *extra)

  /** A push whose payload is the JSON `body`, as E2E previews come. */
  private fun bodyPush(o: JSONObject) = push("body" to o.put("type", "msg").toString())

  private fun acks(mid: String): List<JSONObject> {
    // Waits until the backend has at least one ack for mid, then returns all of them so tests can
    // count acks and check did_read.
    until { backend.received("ack_message").any { it.getString("mid") == mid } }
    return backend.received("ack_message").filter { it.getString("mid") == mid }
  }

  // ---- E2E previews, sealed as a sender seals them ----

  private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
  /**
   * BigInteger.toByteArray can add a leading sign byte or be shorter than 32 bytes, so the last 32
   * bytes are kept and zeros are put in front; for example, a 31-byte value gets one zero byte.
   */
  private fun fixed(n: BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
  private fun ecKeys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
  private fun hmac(key: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
  /**
   * Returns a fresh random 12-byte nonce and the AES-GCM ciphertext with its 128-bit tag appended,
   * bound to aad.
   */
  private fun seal(key: ByteArray, aad: String, data: ByteArray): Pair<ByteArray, ByteArray> {
    val nonce = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    c.updateAAD(aad.toByteArray())
    return nonce to c.doFinal(data)
  }

  /**
   * The recipient's key pair; saveMyKeys stores its private scalar under key id k1.
   */
  private val me = ecKeys()

  /**
   * Saves the private scalar as 32 bytes in Base64 for user u1, the user the key wrap's AAD names.
   */
  private fun saveMyKeys() = call("saveKeys", "u1", JSONObject().put("k1", b64(fixed((me.private as ECPrivateKey).s))).toString())

  /** The push payload of an E2E message for conversation `conv` whose preview is `b` (and `m`). */
  private fun sealed(conv: String, kind: String, b: String, m: JSONObject? = null): JSONObject {
    val sender = ecKeys()
    // A fresh sender pair per message; the module must rebuild this shared secret from spk and its
    // own private key.
    val shared = KeyAgreement.getInstance("ECDH").run { init(sender.private); doPhase(me.public, true); generateSecret() }
    // Same shape as one HKDF-SHA256 step: extract with the label as HMAC key over the shared
    // secret, then the first expand block over the info kek|k1|s1 followed by counter byte 1.
    val kek = hmac(hmac("wunachat-e2e-v1".toByteArray(), shared), "kek|k1|s1".toByteArray() + 1)
    val mk = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    // A random message key is wrapped under kek, with AAD naming user u1.
    val (wn, wk) = seal(kek, "wunachat-key|u1", mk)
    // The preview JSON holding b and m is sealed under the message key, with AAD naming the
    // conversation.
    val (n, c) = seal(mk, "wunachat-msg|$conv", JSONObject().put("b", b).put("m", m).toString().toByteArray())
    val w = (sender.public as ECPublicKey).w
    // The w array carries key id, wrap nonce, wrapped key and the s1 from the info; spk is the
    // sender's point in uncompressed form, 0x04 followed by 32-byte X and Y, 65 bytes in all.
    return JSONObject().put("conv", conv).put("kind", kind).put("senderName", "Ada")
      .put("env", JSONObject().put("w", JSONArray(listOf("k1", b64(wn), b64(wk), "s1"))).put("n", b64(n)).put("c", b64(c)))
      .put("spk", b64(byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)))
  }

  // ---- notification actions, sent as Android sends them ----

  private fun act(conv: String, title: String, input: String? = null) {
    // Picks the action by its visible title; single fails if none or several match.
    val a = shown(conv)!!.actions.single { it.title == title }
    val fill = Intent()
    if (input != null) {
      // Puts the text under the first RemoteInput's result key, as the system does when the user
      // types in the notification.
      RemoteInput.addResultsToIntent(a.remoteInputs, fill, Bundle().apply { putCharSequence(a.remoteInputs[0].resultKey, input) })
    }
    // Fires the action's PendingIntent with the fill-in intent, then idles the main looper so the
    // receiver has run before the test checks.
    a.actionIntent.send(app, 0, fill)
    shadowOf(Looper.getMainLooper()).idle()
  }

  // ---- message notifications ----

  @Test fun aMessagePushPostsOneConversationNotificationWithItsActions() {
    // Ten messages keep only the last eight lines, 3 to 10, and the asterisks around number are
    // stripped.
    for (i in 1..10) msg("conv-a", "a$i", "text" to "hello *number* $i")
    msg("conv-b", "b1", "text" to "other")
    assertEquals((3..10).map { "hello number $it" }, lines("conv-a"))
    assertEquals(listOf("other"), lines("conv-b"))
    assertEquals(listOf("Reply", "Mark as read", "React"), shown("conv-a")!!.actions.map { it.title.toString() })
    // The ack echoes the push's dk and has did_read false, since the message was only shown.
    val ack = acks("a10").single()
    assertEquals("dk-a10", ack.getString("dk"))
    assertEquals(false, ack.getBoolean("did_read"))
  }

  @Test fun savedKeysOpenAnEncryptedPreviewAndClearedKeysDoNot() {
    saveMyKeys()
    bodyPush(sealed("conv-e", "text", "secret `plan`"))
    // Backticks are stripped from the opened preview.
    assertEquals(listOf("secret plan"), lines("conv-e"))
    call("clearKeys")
    // After clearKeys the new preview cannot be opened, so it is shown as a placeholder line after
    // the earlier one.
    bodyPush(sealed("conv-e", "text", "hidden"))
    assertEquals(listOf("secret plan", "\uD83D\uDD12 New message"), lines("conv-e"))
  }

  @Test fun attachmentsShowTheirKind() {
    saveMyKeys()
    msg("conv-k", "k1", "kind" to "image")
    msg("conv-k", "k2", "kind" to "voice")
    // The file line takes its name from the sealed m object; the money line takes its amount from
    // the JSON text in b.
    bodyPush(sealed("conv-k", "file", "", JSONObject().put("name", "report.pdf")))
    bodyPush(sealed("conv-k", "money", """{"amount":5000}"""))
    assertEquals(
      listOf("\uD83D\uDCF7 Photo", "\uD83C\uDFA4 Voice message", "\uD83D\uDCC4 report.pdf", "\uD83D\uDCB8 5000 FCFA"),
      lines("conv-k"),
    )
  }

  @Test fun aLockedChatHidesThePreview() {
    // Chats listed as locked show only the placeholder instead of the text.
    call("setLockedChats", """["conv-l"]""")
    msg("conv-l", "l1", "text" to "private")
    assertEquals(listOf("\uD83D\uDD12 New message"), lines("conv-l"))
  }

  @Test fun seenOpenAndMutedMessagesAreNotShownButAcked() {
    call("setSeen", "conv-s", 2000.0)
    // A message at or before the seen time 2000 is not shown; the one at 2001 is.
    msg("conv-s", "s1", "text" to "old", "at" to "2000")
    assertNull(shown("conv-s"))
    msg("conv-s", "s2", "text" to "new", "at" to "2001")
    assertEquals(listOf("new"), lines("conv-s"))

    // A muted message is not shown, but it is still acked with did_read false.
    msg("conv-m", "m1", "text" to "shh", "muted" to "true")
    assertNull(shown("conv-m"))
    assertEquals(false, acks("m1").single().getBoolean("did_read"))

    openApp()
    call("setOpenChat", "conv-o")
    // A message for the chat open on screen is not shown, and it is acked as read.
    msg("conv-o", "o1", "text" to "here")
    assertNull(shown("conv-o"))
    assertEquals(true, acks("o1").single().getBoolean("did_read"))
    call("setOpenChat", null)
    // Once the open chat is cleared, that conversation notifies again.
    msg("conv-o", "o2", "text" to "back")
    assertEquals(listOf("back"), lines("conv-o"))
  }

  @Test fun quietHoursSilenceAllButUrgentMessages() {
    msg("conv-q", "q0", "text" to "loud")
    assertNotEquals(Notification.GROUP_ALERT_SUMMARY, shown("conv-q")!!.groupAlertBehavior)
    // Quiet from minute 0 to 1440 covers the whole day, so updates are posted with
    // GROUP_ALERT_SUMMARY, under which a group child does not alert.
    call("setQuietHours", true, 0.0, 1440.0)
    msg("conv-q", "q1", "text" to "calm")
    assertEquals(Notification.GROUP_ALERT_SUMMARY, shown("conv-q")!!.groupAlertBehavior)
    // An urgent message alerts anyway, and its line gets a prefix mark.
    msg("conv-q", "q2", "text" to "fire", "urgent" to "true")
    assertNotEquals(Notification.GROUP_ALERT_SUMMARY, shown("conv-q")!!.groupAlertBehavior)
    assertEquals("\u2757 fire", lines("conv-q").last())
  }

  @Test fun quietHoursWrapPastMidnight() {
    val c = Calendar.getInstance()
    // Minutes since midnight, 0 to 1439; (m + 1439) % 1440 is the minute before m, so 1439 when m
    // is 0.
    val m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    // From this minute round to the one before it: quiet. From the next one round to this one: not.
    QuietHours.set(app, true, m, (m + 1439) % 1440)
    assertTrue(QuietHours.now(app))
    QuietHours.set(app, true, (m + 1) % 1440, m)
    // Passes only if the end minute is excluded, since the span from m + 1 round to m must leave
    // out m itself.
    assertEquals(false, QuietHours.now(app))
  }

  @Test fun aTranslatedMessageShowsWithTheGlobeMark() {
    // The French pack is in place before messages arrive.
    assertEquals(true, await("downloadTranslation", "fr", false).value)
    call("setTranslatePrefs", "en", "{}")
    msg("conv-t", "t1", "text" to "bonjour je suis là")
    // Each push is translated using the prefs set before it, so conv-t is translated, while
    // conv-u, listed under off, keeps the original text.
    call("setTranslatePrefs", "en", """{"off":["conv-u"]}""")
    msg("conv-u", "u1", "text" to "bonjour je suis là")
    assertEquals(listOf("\uD83C\uDF10 [fr→en] bonjour je suis là"), lines("conv-t"))
    assertEquals(listOf("bonjour je suis là"), lines("conv-u"))
  }

  // ---- deleted messages ----

  @Test fun aDeletedMessageLeavesTheNotificationAndWhenOnlyMineAreLeftItGoes() {
    msg("conv-d", "d1", "text" to "one")
    msg("conv-d", "d2", "text" to "two")
    // Deleting d1 removes only its own line.
    push("type" to "msg_del", "conv" to "conv-d", "mid" to "d1")
    assertEquals(listOf("two"), lines("conv-d"))
    // The reply adds the user's own line, so after d2 is deleted only that line remains and the
    // notification is cancelled.
    act("conv-d", "Reply", "mine")
    push("type" to "msg_del", "conv" to "conv-d", "mid" to "d2")
    assertNull(shown("conv-d"))
  }

  // ---- notification actions ----

  private fun task(): Map<String, Any?> {
    // Runs the started WunaReplyService, whose task the stub records; the last task recorded
    // belongs to the latest action.
    runStarted(WunaReplyService::class.java)
    val t = HeadlessJsTaskService.startedTasks.last()
    assertEquals("WunaReply", t.taskKey)
    return t.data.toHashMap()
  }

  @Test fun replyReactAndMarkReadFromTheNotification() {
    msg("conv-r", "r1", "text" to "lunch?")
    // The reply is trimmed before it is shown, and it is handed to the WunaReply task with the
    // conversation and the last message id.
    act("conv-r", "Reply", "  sure  ")
    assertEquals(listOf("lunch?", "sure"), lines("conv-r"))
    assertEquals(mapOf("conv" to "conv-r", "text" to "sure", "mid" to "r1"), task())
    until { acks("r1").any { it.getBoolean("did_read") } }

    // An emoji sent through React becomes a reaction on r1 and clears the notification.
    act("conv-r", "React", "\uD83D\uDC4D")
    assertEquals(mapOf("conv" to "conv-r", "mid" to "r1", "emoji" to "\uD83D\uDC4D"), task())
    assertNull(shown("conv-r"))

    msg("conv-r", "r2", "text" to "and dinner?")
    // Text that is not an emoji, sent through React, goes out as a reply instead.
    act("conv-r", "React", "yes please")
    assertEquals(mapOf("conv" to "conv-r", "text" to "yes please", "mid" to "r2"), task())

    act("conv-r", "Mark as read")
    assertNull(shown("conv-r"))
    // Three acks for r2 are awaited: on arrival, after the reply, and after Mark as read.
    until { acks("r2").size == 3 }
  }

  @Test fun aBlankReplyDoesNothing() {
    msg("conv-n", "n1", "text" to "hi")
    act("conv-n", "Reply", "   ")
    assertEquals(listOf("hi"), lines("conv-n"))
    // A reply of only spaces adds no line and starts no service.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test fun repliesAndReactionsAreQueuedWhenTheServiceCantStartAndTakenOnce() {
    // Android refuses to start services for an app in the background.
    val refusing = object : ContextWrapper(app) {
      // Returning itself as the application context keeps the receiver on this wrapper, so each
      // startService call throws.
      override fun getApplicationContext() = this
      override fun startService(service: Intent?): ComponentName = throw IllegalStateException("app is in background")
    }
    val receiver = MessageActionReceiver()
    val reply = Intent(MessageActionReceiver.ACTION_REPLY).putExtra("conv", "conv-p")
    RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(MessageActionReceiver.KEY_TEXT).build()), reply,
      Bundle().apply { putCharSequence(MessageActionReceiver.KEY_TEXT, "later") })
    // The receiver still finishes normally, and each action whose service could not start is
    // stored in arrival order.
    receiver.onReceive(refusing, reply)
    val react = Intent(MessageActionReceiver.ACTION_REACT).putExtra("conv", "conv-p").putExtra("mid", "p1")
    RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(MessageActionReceiver.KEY_EMOJI).build()), react,
      Bundle().apply { putCharSequence(MessageActionReceiver.KEY_EMOJI, "\u2764\uFE0F") })
    receiver.onReceive(refusing, react)

    val queued = JSONArray(call("takePendingReplies") as String)
    assertEquals(2, queued.length())
    assertEquals("later", queued.getJSONObject(0).getString("text"))
    assertEquals("p1", queued.getJSONObject(1).getString("mid"))
    assertEquals("\u2764\uFE0F", queued.getJSONObject(1).getString("emoji"))
    // Taking the queue empties it, so a second take returns an empty JSON array.
    assertEquals("[]", call("takePendingReplies"))
  }

  // ---- other pushes go to expo-notifications ----

  @Test fun otherPushesTokensAndDeletionsGoToExpoNotifications() {
    FirebaseMessagingDelegate.calls.clear()
    val svc = Robolectric.setupService(WunaMessagingService::class.java)
    val other = RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf("type" to "news", "title" to "Hi")).build()
    svc.onMessageReceived(other)
    svc.onNewToken("tok-1")
    svc.onDeletedMessages()
    // A msg push is handled by the module itself and adds nothing to the delegate's log.
    msg("conv-f", "f1", "text" to "ours")
    assertEquals(listOf("onMessageReceived:news", "onNewToken:tok-1", "onDeletedMessages"), FirebaseMessagingDelegate.calls)
  }
}
