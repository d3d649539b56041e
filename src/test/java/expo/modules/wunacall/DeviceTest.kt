/*
 * Robolectric tests of the module's device functions. They cover encrypted live-location shares
 * posted to the stub backend, brand detection and phone status, settings screens with their
 * fallbacks, the delayed test ring, the proximity wake lock, window and audio controls, SMS
 * consent codes and the deletion list. The live-location tests share LiveLocationService.shares, a
 * static map, so allowLocation clears it first. Each test reads its results from shadows, from
 * backend.received or from events.
 */
package expo.modules.wunacall

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.telecom.TelecomManager
import android.util.Base64
import android.view.WindowManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import expo.modules.kotlin.events.OnActivityResultPayload
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit.SECONDS
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

class DeviceTest : Hosted() {

  // ---- live location ----

  private val key = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)
  private val lm get() = shadowOf(app.getSystemService(LocationManager::class.java))

  /**
   * The share ends one hour ahead by default. The time is passed as a Double, the way a JS number
   * arrives.
   */
  private fun share(mid: String, untilMs: Long = System.currentTimeMillis() + 3_600_000) =
    call("startLiveLocation", mid, "tok-$mid", key, untilMs.toDouble(), "Ada")

  /**
   * The simulated fix is delivered to whatever listener the service registered with the shadowed
   * LocationManager.
   */
  private fun fix(lat: Double, lng: Double) = lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
    latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
  })

  /** Opens an `enc` the way the peers of a share do. */
  private fun open(mid: String, enc: String): JSONObject {
    // The sealed layout is a 12-byte nonce followed by the ciphertext, and the 128-bit tag ends
    // the buffer.
    val raw = Base64.decode(enc, Base64.DEFAULT)
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"), GCMParameterSpec(128, raw, 0, 12))
    // The associated data binds the ciphertext to its share id: an enc opened under a different
    // mid fails the tag check.
    c.updateAAD("wunachat-live|$mid".toByteArray())
    return JSONObject(String(c.doFinal(raw, 12, raw.size - 12)))
  }

  private fun allowLocation() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // The static map outlives a test, so leftover shares from an earlier test are dropped here.
    LiveLocationService.shares.clear()
  }

  @Test fun aLiveShareSendsEncryptedFixesUntilStopped() {
    allowLocation()
    assertEquals(true, call("hasLocationPermission"))
    // Two shares run in one service, and one fix later yields one live_update per share.
    share("m1")
    share("m2")
    val svc = runStarted(LiveLocationService::class.java)
    assertEquals("Sharing your live location", shadowOf(svc).lastForegroundNotification.extras.getString("android.title"))
    assertEquals(listOf("m1", "m2"), (call("activeLiveLocations") as List<*>).map { it.toString() }.sorted())

    fix(4.05, 9.7)
    until { backend.received("live_update").size == 2 }
    val update = backend.received("live_update").single { it.getString("mid") == "m1" }
    assertEquals("tok-m1", update.getString("token"))
    val loc = open("m1", update.getString("enc"))
    assertEquals(4.05, loc.getDouble("lat"), 0.0)
    assertEquals(9.7, loc.getDouble("lng"), 0.0)

    // Stopping one share posts live_stop with that share's token and leaves the other share
    // running.
    call("stopLiveLocation", "m1")
    assertEquals(listOf("m2"), call("activeLiveLocations"))
    until { backend.received("live_stop").isNotEmpty() }
    assertEquals("tok-m1", backend.received("live_stop").single().getString("token"))
    // A null id stops every share, and the service then stops.
    call("stopLiveLocation", null)
    assertEquals(emptyList<String>(), call("activeLiveLocations"))
    assertEquals(LiveLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }

  @Test fun withoutPermissionNothingStarts() {
    LiveLocationService.shares.clear()
    // Without the fine-location permission, the share is refused and no service starts.
    assertEquals(false, call("hasLocationPermission"))
    share("m0")
    assertEquals(emptyList<String>(), call("activeLiveLocations"))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test fun aShareEndsWhenTheBackendAnswersFalse() {
    allowLocation()
    share("m3")
    runStarted(LiveLocationService::class.java)
    // The share was stopped on another device.
    (URL("${backend.url}/live_stop").openConnection() as HttpURLConnection).run {
      requestMethod = "POST"; doOutput = true
      outputStream.use { it.write("""{"mid":"m3"}""".toByteArray()) }
      responseCode
    }
    fix(1.0, 2.0)
    until { LiveLocationService.shares.isEmpty() }
  }

  @Test fun anExpiredShareEndsAndSharesSurviveAServiceRestart() {
    allowLocation()
    share("m4", System.currentTimeMillis() + 1_000)
    share("m5")
    runStarted(LiveLocationService::class.java)
    // The process dies; Android restarts the sticky service without an intent.
    LiveLocationService.shares.clear()
    val again = org.robolectric.Robolectric.buildService(LiveLocationService::class.java).create().startCommand(0, 2).get()
    // Both shares reappear even though the map was cleared, so the restarted service restores them
    // from somewhere outside that map.
    assertEquals(listOf("m4", "m5"), (call("activeLiveLocations") as List<*>).map { it.toString() }.sorted())
    // m4 ends 1 s after it was created. The real sleep and the looper idling let the service's
    // check run past that point, leaving only m5 while the service keeps running.
    Thread.sleep(1_100)
    ShadowLooper.idleMainLooper(21, SECONDS)
    assertEquals(listOf("m5"), call("activeLiveLocations"))
    assertFalse(shadowOf(again).isStoppedBySelf)
  }

  // ---- phone setup ----

  @Test fun brandAndStatusOfThisPhone() {
    // Manufacturer names map to lowercase brand families, and an unknown manufacturer maps to
    // "other".
    ShadowBuild.setManufacturer("Redmi")
    assertEquals("xiaomi", call("getBrand"))
    ShadowBuild.setManufacturer("Tecno")
    assertEquals("transsion", call("getBrand"))
    ShadowBuild.setManufacturer("Google")
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    ShadowSettings.setCanDrawOverlays(false)
    val status = call("getPhoneStatus") as Map<*, *>
    // The status map always carries these eight keys; rows that do not apply to the brand hold
    // null.
    assertEquals(setOf("brand", "notifications", "fullScreen", "battery", "lockScreen", "popup", "autostart", "overlay"), status.keys)
    assertEquals("other", status["brand"])
    assertEquals(true, status["notifications"])
    assertEquals(true, status["battery"])
    assertEquals(false, status["overlay"])
    // MIUI-only rows are hidden elsewhere.
    assertNull(status["lockScreen"])
    assertNull(status["autostart"])
  }

  /**
   * Returns the most recent activity intent started by openSetting.
   */
  private fun opened(key: String): Intent {
    call("openSetting", key)
    return shadowOf(app).nextStartedActivity
  }

  @Test fun openSettingOpensTheScreenOfEachKey() {
    // Each known key maps to its own settings intent, and an unknown key falls back to the app
    // details screen.
    assertEquals(app.packageName, opened("notifications").getStringExtra(Settings.EXTRA_APP_PACKAGE))
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened("fullScreen").action)
    assertEquals("package:${app.packageName}", opened("battery").also {
      assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
    }.dataString)
    // popup and autostart open named activities inside one maker's permission center.
    assertEquals("com.miui.permcenter.permissions.PermissionsEditorActivity", opened("popup").component?.className)
    assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", opened("autostart").component?.className)
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened("overlay").action)
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened("anything").action)
  }

  @Test fun openSettingFallsBackWhenAScreenIsMissing() {
    // With activity checking on, starting an intent that no activity resolves throws, so
    // openSetting has to fall back.
    shadowOf(app).checkActivities(true)
    val pm = shadowOf(app.packageManager)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:${app.packageName}"))
    // Only the app details screen resolves. notifications therefore falls back to it, and
    // autostart reaches the second maker's screen because the first is missing.
    pm.addResolveInfoForIntent(details, ResolveInfo().apply { activityInfo = pm.addActivityIfNotPresent(ComponentName("com.android.settings", "Details")) })
    val vivo = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
    pm.addActivityIfNotPresent(vivo)
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened("notifications").action)
    assertEquals(vivo, opened("autostart").component)
  }

  @Test fun testRingRingsAfterFiveSecondsAndStopsAfterTwenty() {
    val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    // MANUAL mode keeps the test call in lastIncomingCall so its extras can be read.
    telecom.setCallRequestMode(CallRequestMode.MANUAL)
    call("testRing")
    ShadowLooper.idleMainLooper(4, SECONDS)
    assertTrue(telecom.allIncomingCalls.isEmpty())
    // The call arrives at 5 s and not before: nothing has arrived at 4 s.
    ShadowLooper.idleMainLooper(1, SECONDS)
    // The call id comes from the CallInfo bundle nested in Telecom's incoming-call extras.
    val id = telecom.lastIncomingCall.extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)!!.getString("callId")!!
    assertEquals("Test call", IncomingCall.ringing.getValue(id).callerName)
    // Ringing ends 15 s after it starts, which is 20 s after testRing.
    ShadowLooper.idleMainLooper(15, SECONDS)
    assertTrue(IncomingCall.isDone(id))
  }

  // ---- call-screen controls ----

  @Test fun proximityTakesAndReleasesItsWakeLock() {
    val pm = shadowOf(app.getSystemService(PowerManager::class.java))
    ShadowPowerManager.clearWakeLocks()
    // When the proximity wake-lock level is unsupported, no lock is created at all.
    pm.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false)
    call("setProximity", true)
    assertNull(ShadowPowerManager.getLatestWakeLock())
    pm.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    call("setProximity", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    // Turning proximity off releases the same lock object rather than creating another one.
    assertTrue(lock.isHeld)
    call("setProximity", false)
    assertFalse(lock.isHeld)
  }

  @Test fun callScreenControlsActOnTheCurrentActivity() {
    val a: Activity = openApp()
    // These controls act on appContext.currentActivity, which openApp set.
    call("setSecure", true)
    assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    call("setCallVolume", true)
    assertEquals(AudioManager.STREAM_VOICE_CALL, a.volumeControlStream)
    call("showOverLockScreen", true)
    assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)
    call("setPipWanted", true)
    // pipWanted is a process-wide flag held in WunaCallState, not state of the activity.
    assertTrue(WunaCallState.pipWanted)

    call("setSecure", false)
    assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    call("setCallVolume", false)
    // Turning call volume off restores the default stream type.
    assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, a.volumeControlStream)
    call("showOverLockScreen", false)
    assertFalse(shadowOf(a).showWhenLocked || shadowOf(a).turnScreenOn)
    call("setPipWanted", false)
    assertFalse(WunaCallState.pipWanted)
  }

  // ---- SMS one-time code ----

  @Test fun aConsentedSmsGivesItsCodeToJs() {
    val a = openApp()
    shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION)
    call("startSmsCode")
    val consent = Intent("com.google.android.gms.auth.api.phone.USER_CONSENT")
    app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
      .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
      .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent))
    // Idling the main looper lets the receiver run and launch the consent activity for result.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    val started = shadowOf(a).nextStartedActivityForResult
    // Activity results are later matched on this request code.
    assertEquals(4711, started.requestCode)
    assertEquals(consent.action, started.intent.action)

    val sms = Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 482913. Do not share it.")
    // A cancelled result and a result with a foreign request code both produce no event.
    module.onActivityResult(a, OnActivityResultPayload(4711, Activity.RESULT_CANCELED, sms))
    module.onActivityResult(a, OnActivityResultPayload(1234, Activity.RESULT_OK, sms))
    assertTrue(events("onSmsCode").isEmpty())
    module.onActivityResult(a, OnActivityResultPayload(4711, Activity.RESULT_OK, sms))
    // Only an OK result with the module's request code emits the digits found in the message text.
    assertEquals(listOf("482913"), events("onSmsCode").map { it!!.getString("code") })
  }

  // ---- deletion list ----

  @Test fun delList() {
    // The list is compared exactly, so any change to it must be made here too.
    assertEquals(listOf("del1"), call("delList"))
  }
}
