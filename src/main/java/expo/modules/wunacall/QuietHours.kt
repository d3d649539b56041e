package expo.modules.wunacall

import android.content.Context
import java.util.Calendar

/** Quiet hours as minutes of the day; a window whose start is after its end wraps past midnight. */
object QuietHours {
  private const val PREFS = "wunachat_quiet"

  fun set(ctx: Context, enabled: Boolean, startMinute: Int, endMinute: Int) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putBoolean("enabled", enabled).putInt("start", startMinute).putInt("end", endMinute).apply()
  }

  fun now(ctx: Context): Boolean {
    val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (!p.getBoolean("enabled", false)) return false
    val start = p.getInt("start", 0)
    val end = p.getInt("end", 0)
    val c = Calendar.getInstance()
    val m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    return if (start <= end) m in start until end else m >= start || m < end
  }
}
