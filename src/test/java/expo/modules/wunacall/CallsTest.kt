/*
 * Robolectric tests of the incoming-call path. Each test sends call or cancel pushes through
 * Hosted.push and checks where the call lands: in Telecom's shadow, as a JS event, or in a
 * RingService foreground ring. They also drive IncomingCallActivity, the ongoing CallService and
 * the package's lifecycle listeners. bindTelecom must run before a push whenever a test needs
 * Telecom to take the call. With it, the shadow holds each request until the test allows or denies
 * it.
 */
package expo.modules.wunacall

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.telecom.Connection
import android.telecom.TelecomManager
import android.view.View
import android.widget.TextView
import expo.modules.kotlin.ModuleHolder
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.StubBackend
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

class CallsTest : Hosted() {
  private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
  /**
   * The vibrator's state stands in for "a ring is sounding" in every assertion below.
   */
  private val ringing get() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

  /**
   * Every call push carries ringToken "rt-" plus its id, which the decline tests expect to see
   * echoed to the backend.
   */
  private fun callPush(id: String, vararg extra: Pair<String, String>) =
    push("type" to "call", "callId" to id, "conversationId" to "conv", "callerName" to "Ada", "ringToken" to "rt-$id", *extra)

  /** Telecom binds our ConnectionService; the test then allows or denies each call. */
  private fun bindTelecom() {
    telecom.setConnectionService(Robolectric.setupService(WunaConnectionService::class.java))
    // In MANUAL mode a request waits in lastIncomingCall until the test allows or denies it.
    telecom.setCallRequestMode(CallRequestMode.MANUAL)
  }

  /**
   * Allowing returns the Connection that WunaConnectionService created; the !! fails the test if
   * there is none.
   */
  private fun allowLast(): Connection = telecom.allowIncomingCall(telecom.lastIncomingCall)!!

  private fun screen(info: CallInfo): Activity = Robolectric.buildActivity(
    IncomingCallActivity::class.java, Intent(app, IncomingCallActivity::class.java).putExtras(info.toBundle())
  ).setup().get()

  /**
   * Collects the text of every TextView, depth-first through nested view groups.
   */
  private fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }

  private fun tap(a: Activity, label: String) {
    val found = ArrayList<View>()
    // The label is matched against content descriptions, and single() fails when no view or more
    // than one view matches.
    a.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    found.single().performClick()
  }

  // ---- a call push rings ----

  @Test fun aCallPushRingsThroughTelecom() {
    bindTelecom()
    callPush("c-tel")
    val conn = allowLast()
    assertEquals(Connection.STATE_RINGING, conn.state)
    assertEquals("Ada", conn.callerDisplayName)
    // Telecom's show-UI callback is invoked by hand here; RingService is expected to be started
    // after it.
    conn.onShowIncomingCallUi()
    val ring = runStarted(RingService::class.java)
    val n = shadowOf(ring).lastForegroundNotification
    assertEquals(Notification.CATEGORY_CALL, n.category)
    // The full-screen intent is unwrapped to check that the lock-screen call screen opens for this
    // call id.
    val screen = shadowOf(n.fullScreenIntent).savedIntent
    assertEquals(IncomingCallActivity::class.java.name, screen.component?.className)
    assertEquals("c-tel", screen.getStringExtra("callId"))
    assertTrue(ringing)
  }

  @Test fun whenTelecomRefusesRingServiceRings() {
    bindTelecom()
    callPush("c-deny", "video" to "true")
    // After Telecom denies the call, RingService must still ring, and its text reflects the video
    // flag.
    telecom.denyIncomingCall(telecom.lastIncomingCall)
    val ring = runStarted(RingService::class.java)
    assertEquals("Incoming video call", shadowOf(ring).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(ringing)
  }

  @Test fun withTheAppOpenAndJsListeningJsShowsTheCall() {
    bindTelecom()
    openApp()
    module.startObserving()
    // With the app open and JS observing, the call goes only to JS: the next assertions require no
    // Telecom call and no started service.
    callPush("c-js", "video" to "true", "group" to "true", "groupTitle" to "Team")
    val e = events("onIncomingCall").single()!!
    assertEquals("c-js", e.getString("callId"))
    assertEquals("conv", e.getString("conversationId"))
    assertTrue(e.getBoolean("video") && e.getBoolean("group"))
    assertEquals("Team", e.getString("groupTitle"))
    assertTrue(telecom.allIncomingCalls.isEmpty())
    assertNull(shadowOf(app).nextStartedService)
    // The app goes to the background; the call JS took holds no native ring.
    WunaCallLifecycle().onPause(activity!!)
    callPush("c-n")
    telecom.denyIncomingCall(telecom.lastIncomingCall)
    runStarted(RingService::class.java)
    // The ringing map supplies the CallInfo the screen needs; tapping Decline must stop
    // RingService and the vibration.
    tap(screen(IncomingCall.ringing.getValue("c-n")), "Decline")
    assertEquals(RingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    assertFalse(ringing)
  }

  @Test fun pushesWithoutIdDoneOrExpiredRingNothing() {
    bindTelecom()
    // Five pushes are sent: one has no callId, one has an expiry far in the past, c-once is
    // duplicated, then c-once is cancelled and pushed again. Only the first c-once may reach
    // Telecom.
    push("type" to "call", "callerName" to "Nobody")
    callPush("c-old", "expiresAt" to "1000")
    callPush("c-once")
    callPush("c-once")
    push("type" to "call_cancel", "callId" to "c-once", "status" to "ended")
    callPush("c-once")
    assertEquals(1, telecom.allIncomingCalls.size)
  }

  @Test fun eachRingStopsByItselfWhenItsCallExpires() {
    bindTelecom()
    // Two rings expire at different times, 60 s and 100 s ahead of now.
    callPush("c-exp", "expiresAt" to (System.currentTimeMillis() + 60_000).toString())
    telecom.denyIncomingCall(telecom.lastIncomingCall)
    val ring = runStarted(RingService::class.java)
    callPush("c-exp2", "expiresAt" to (System.currentTimeMillis() + 100_000).toString())
    telecom.denyIncomingCall(telecom.lastIncomingCall)
    // The second start is delivered to the same running service instance, so one RingService
    // carries both calls.
    ring.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    // At 61 s the first call has passed its 60 s expiry, but the second still rings. Another 40 s
    // brings the total to 101 s, past the second call's expiry, and ringing stops.
    ShadowLooper.idleMainLooper(61, SECONDS)
    assertTrue(IncomingCall.isDone("c-exp"))
    assertTrue(ringing)
    ShadowLooper.idleMainLooper(40, SECONDS)
    assertTrue(IncomingCall.isDone("c-exp2"))
    assertFalse(ringing)
  }

  // ---- a cancel push stops the ring ----

  @Test fun aCancelPushStopsTheRingAndTellsJs() {
    bindTelecom()
    callPush("c-x")
    val conn = allowLast()
    conn.onShowIncomingCallUi()
    runStarted(RingService::class.java)
    val screen = screen(IncomingCall.ringing.getValue("c-x"))
    push("type" to "call_cancel", "callId" to "c-x", "status" to "missed")
    // One cancel push must do all four things: disconnect the connection, stop RingService,
    // silence the vibration and finish the screen.
    assertEquals(Connection.STATE_DISCONNECTED, conn.state)
    assertEquals(RingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    assertFalse(ringing)
    assertTrue(screen.isFinishing)
    val e = events("onCallCancelled").single()!!
    assertEquals("c-x", e.getString("callId"))
    assertEquals("missed", e.getString("status"))
  }

  // ---- the call screen and the Telecom connection ----

  @Test fun theCallScreenShowsTheCallerAndAnswerOpensTheApp() {
    // This is a video group call titled "Team" from Ada, so the screen shows the group title and
    // the video wording.
    val a = screen(CallInfo("c-a", "conv", true, "Ada", true, "Team", "rt", 0))
    assertTrue(texts(a.window.decorView).containsAll(listOf("Video call", "Team", "Incoming video call · Ada")))
    tap(a, "Answer")
    // Answering opens the app through a deep link that carries the conversation, the video flag
    // and answer=1.
    assertEquals("wunachat://call/c-a?conv=conv&video=true&answer=1", shadowOf(app).nextStartedActivity.dataString)
    assertTrue(a.isFinishing)
    assertTrue(IncomingCall.isDone("c-a"))
  }

  @Test fun declineStopsTheRingAndTellsTheBackend() {
    val a = screen(CallInfo("c-d", "conv", false, "Ada", false, "", "rt-d", 0))
    tap(a, "Decline")
    // The decline reaches the backend asynchronously, so the test runs the looper until it
    // arrives.
    until { backend.received("decline_call").isNotEmpty() }
    val body = backend.received("decline_call").single()
    assertEquals("c-d", body.getString("callId"))
    assertEquals("rt-d", body.getString("ringToken"))
    assertTrue(a.isFinishing)
    // Declining must not bring the app up.
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test fun aTestCallAnswersInPlaceAndADoneCallsScreenClosesAtOnce() {
    // This call is answered in place, with no activity started. A second screen for the same info
    // finishes at once because the call is already done.
    val info = CallInfo("test-1", "", false, "Test", false, "", "", 0)
    val a = screen(info)
    tap(a, "Answer")
    assertTrue(a.isFinishing)
    assertNull(shadowOf(app).nextStartedActivity)
    assertTrue(screen(info).isFinishing)
  }

  @Test fun telecomAnswerRejectAndDisconnectEndTheRing() {
    bindTelecom()
    callPush("c-t1")
    // All three Telecom callbacks mark their call done, but the last assertion shows that only
    // onReject posts decline_call.
    allowLast().onAnswer()
    assertEquals("wunachat://call/c-t1?conv=conv&video=false&answer=1", shadowOf(app).nextStartedActivity.dataString)
    callPush("c-t2")
    allowLast().onReject()
    callPush("c-t3")
    allowLast().onDisconnect()
    assertTrue(listOf("c-t1", "c-t2", "c-t3").all { IncomingCall.isDone(it) })
    until { backend.received("decline_call").isNotEmpty() }
    assertEquals(listOf("c-t2"), backend.received("decline_call").map { it.getString("callId") })
  }

  // ---- the ongoing call service ----

  @Test fun theOngoingCallServiceTicksHangsUpAndStopsWithoutPings() {
    // A video call for Ada: its notification shows the name as title and "Video call" as text.
    call("startCallService", true, "Ada")
    val svc = runStarted(CallService::class.java)
    val n = shadowOf(svc).lastForegroundNotification
    assertEquals("Ada", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Video call", n.extras.getString(Notification.EXTRA_TEXT))
    // One onCallTick per second, so 3 s gives 3 events.
    ShadowLooper.idleMainLooper(3, SECONDS)
    assertEquals(3, events("onCallTick").size)

    val hangUp = n.actions.single { it.title == "Hang up" }.actionIntent
    // The Hang up action's intent is fed back into onStartCommand to stand in for the tap.
    svc.onStartCommand(shadowOf(hangUp).savedIntent, 0, 2)
    assertEquals(1, events("onHangUp").size)

    ShadowLooper.idleMainLooper(20, SECONDS)
    call("pingCallService")
    ShadowLooper.idleMainLooper(20, SECONDS)
    assertFalse(shadowOf(svc).isStoppedBySelf)
    // The service is still running 20 s after the ping and has stopped 35 s after it, so it stops
    // itself when no ping arrives for a span between those two.
    ShadowLooper.idleMainLooper(15, SECONDS)
    assertTrue(shadowOf(svc).isStoppedBySelf)
  }

  @Test fun stopCallServiceAndStopRinger() {
    // Stopping is requested even though the service was never started in this test.
    call("stopCallService")
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    bindTelecom()
    callPush("c-s")
    telecom.denyIncomingCall(telecom.lastIncomingCall)
    runStarted(RingService::class.java)
    assertTrue(ringing)
    call("stopRinger")
    assertFalse(ringing)
  }

  // ---- incoming-call listeners ----

  @Test fun incomingCallsReachJsOnlyWhileObserved() {
    bindTelecom()
    openApp()
    // c-o1 arrives before observing and goes to Telecom. c-o2 arrives while observing and goes to
    // JS. c-o3 arrives after stopObserving and goes to Telecom.
    callPush("c-o1")
    module.startObserving()
    callPush("c-o2")
    module.stopObserving()
    callPush("c-o3")
    // A JS reload: the module goes while JS observes, and the next one has no listener yet.
    module.startObserving()
    // The module is destroyed while it still observes; the new module has no listener, so c-o4
    // must also go to Telecom. That gives one JS event and three Telecom calls.
    module.destroy()
    module = ModuleHolder(WunaCallModule(), appContext)
    callPush("c-o4")
    assertEquals(listOf("c-o2"), events("onIncomingCall").map { it!!.getString("callId") })
    assertEquals(3, telecom.allIncomingCalls.size)
  }

  // ---- the package ----

  @Test fun processStartLoadsTheBackendSetting() {
    backend.close()
    // A fresh backend has a new URL, so the ack can only reach it if onCreate reads the stored
    // preferences.
    backend = StubBackend()
    // What setBackend stored in an earlier process.
    app.getSharedPreferences("wunachat_call", 0).edit().putString("url", backend.url).putString("token", "t").commit()
    WunaCallPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    push("type" to "msg", "conv" to "c", "mid" to "m1", "dk" to "d1", "text" to "hi")
    // A message push triggers an ack_message to the loaded backend URL.
    until { backend.received("ack_message").isNotEmpty() }
  }

  @Test fun theActivityListenerTracksTheAppAndShowsCallLinksOverTheLockScreen() {
    // An activity opened by a call link is flagged to show over the lock screen and turn the
    // screen on.
    val a = openApp(Intent(Intent.ACTION_VIEW, Uri.parse("wunachat://call/c1?conv=x")))
    assertSame(a, WunaCallState.activity)
    assertTrue(WunaCallState.visible)
    assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)
    // A new listener from the package acts on the shared WunaCallState, so it can pause an
    // activity that another listener instance opened.
    val listener = WunaCallPackage().createReactActivityLifecycleListeners(a).single()
    listener.onPause(a)
    assertFalse(WunaCallState.visible)

    val b = openApp()
    assertFalse(shadowOf(b).showWhenLocked)
    // A non-call link leaves the lock-screen flags off; a call link turns them on.
    listener.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wunachat://chat/x")))
    assertFalse(shadowOf(b).showWhenLocked)
    listener.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wunachat://call/c2")))
    assertTrue(shadowOf(b).showWhenLocked && shadowOf(b).turnScreenOn)
    // Destroying a, which is no longer current, keeps b tracked; destroying b clears the activity.
    listener.onDestroy(a)
    assertSame(b, WunaCallState.activity)
    listener.onDestroy(b)
    assertNull(WunaCallState.activity)
  }
}
