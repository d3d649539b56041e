package expo.modules.wunacall

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * Helpers for the Phone Setup screen: permission status and OEM settings
 * deep links.
 *
 * Settings screens are opened with FLAG_ACTIVITY_NEW_TASK and tried in
 * order until one starts, so several activity names per brand can be
 * probed without failing on a missing one.
 */
object PhoneSetup {

  /** Device brand family, normalised from Build.MANUFACTURER. */
  fun getBrand(): String {
    // Sub-brands fold into one family, e.g. "poco" and "redmi" both give "xiaomi".
    return when (Build.MANUFACTURER.lowercase()) {
      "xiaomi", "redmi", "poco" -> "xiaomi"
      "huawei", "honor" -> "huawei"
      "oppo", "oneplus", "realme" -> "oppo"
      "vivo", "iqoo" -> "vivo"
      "samsung" -> "samsung"
      "tecno", "infinix", "itel", "transsion" -> "transsion"
      else -> "other"
    }
  }

  /**
   * MIUI-only app ops, checked via the hidden checkOpNoThrow. Returns null
   * (row hidden) on non-Xiaomi devices or when the check fails.
   */
  private fun miuiOp(ctx: Context, op: Int): Boolean? {
    if (getBrand() != "xiaomi") return null
    return try {
      val appOps = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
      // Looked up by reflection with an int op code. Any failure yields null, which hides the row
      // instead of showing it as denied.
      val m = AppOpsManager::class.java.getMethod(
        "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
      )
      (m.invoke(appOps, op, Process.myUid(), ctx.packageName) as Int) ==
        AppOpsManager.MODE_ALLOWED
    } catch (_: Throwable) {
      null
    }
  }

  /** Current state of every permission/toggle the setup screen surfaces. */
  fun status(ctx: Context): Map<String, Any?> {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    return mapOf(
      "brand" to getBrand(),
      "notifications" to NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
      "fullScreen" to (if (Build.VERSION.SDK_INT >= 34 && nm != null) nm.canUseFullScreenIntent() else true),
      "battery" to pm.isIgnoringBatteryOptimizations(ctx.packageName),
      // Xiaomi (MIUI/HyperOS) only — null (row hidden) on every other OEM.
      "lockScreen" to miuiOp(ctx, 10021),
      "popup" to miuiOp(ctx, 10020),
      // Autostart has no readable flag, so it is always reported as unknown.
      "autostart" to null,
      "overlay" to Settings.canDrawOverlays(ctx),
    )
  }

  /**
   * Returns true on the first intent that starts, and false only if every one throws.
   */
  private fun tryOpen(ctx: Context, vararg intents: Intent): Boolean {
    for (i in intents) {
      try {
        // Needed because ctx may not be an Activity. This mutates the caller's Intent.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i)
        return true
      } catch (_: Throwable) { /* try next */ }
    }
    return false
  }

  /**
   * Simulates an incoming call through the normal ringing path
   * (IncomingCall → Telecom or RingService) after 5 s, and stops it after
   * another 15 s, so the ring can be checked with the screen locked.
   */
  fun testRing(ctx: Context) {
    // The timestamp makes each test's callId unique, so repeated tests do not overwrite each other
    // in ringing.
    val info = CallInfo(
      "test-${System.currentTimeMillis()}",
      "",
      false,
      ctx.getString(R.string.wuna_test_caller),
      false,
      "",
      "",
      0L,
    )
    Handler(Looper.getMainLooper()).postDelayed({
      // Track + ring now; auto-stop later so a forgotten test doesn't ring forever.
      IncomingCall.ringing[info.callId] = info
      // Falls back to RingService when Telecom does not accept the call.
      if (!Telecom.addIncoming(ctx, info)) RingService.start(ctx, info)
      // Rings 5 s after the tap and is stopped 20 s after it.
      Handler(Looper.getMainLooper()).postDelayed(
        { IncomingCall.stop(ctx, info.callId) },
        15_000L
      )
    }, 5_000L)
  }

  // ── OEM pickers ────────────────────────────────────────────────────
  // Each function tries multiple known intent targets in order; the
  // first that opens cleanly wins. APP_DETAILS_SETTINGS lands the user
  // on App Info as the last fallback.

  private fun appDetails(ctx: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))

  private fun component(pkg: String, cls: String): Intent =
    Intent().setComponent(ComponentName(pkg, cls))

  /**
   * Xiaomi: "Other permissions" screen of the MIUI app permission editor,
   * deep-linked directly, then falling back to App Info.
   */
  fun openOtherPermissions(ctx: Context) {
    // Order runs from an explicit activity, to the action resolved by the system, to App Info.
    tryOpen(ctx,
      Intent("miui.intent.action.APP_PERM_EDITOR")
        .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        .putExtra("extra_pkgname", ctx.packageName),
      Intent("miui.intent.action.APP_PERM_EDITOR")
        .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
        .putExtra("extra_pkgname", ctx.packageName),
      Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", ctx.packageName),
      appDetails(ctx)
    )
  }

  fun openAutostart(ctx: Context) {
    // All brands are tried regardless of getBrand(); targets not installed throw and are skipped.
    tryOpen(ctx,
      component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
      // Transsion (Tecno / Infinix / itel)
      component("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
      // Oppo / Realme / OnePlus ColorOS
      component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
      component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
      component("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
      // Vivo
      component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
      component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
      // Huawei
      component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
      component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
      appDetails(ctx)
    )
  }

  fun openOverlay(ctx: Context) {
    // Falls back to App Info when the overlay settings screen cannot be opened.
    tryOpen(ctx,
      Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")),
      appDetails(ctx)
    )
  }
}
