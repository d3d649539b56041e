package expo.modules.wunacall

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queue of replies and reactions that could not be handed to the reply
 * service. Stored as a JSON list in shared preferences and drained by
 * takeAll().
 */
object PendingReplies {
  private const val PREFS = "wunachat_replies"

  fun add(ctx: Context, conv: String, text: String, mid: String = "", emoji: String = "") {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // An unparsable stored list is replaced, so its earlier entries are lost.
    val arr = try { JSONArray(prefs.getString("list", "[]")) } catch (_: Throwable) { JSONArray() }
    val entry = JSONObject().put("conv", conv).put("text", text).put("at", System.currentTimeMillis())
    // mid is stored only for reactions; plain replies hold conv, text and at.
    if (emoji.isNotEmpty()) {
      entry.put("mid", mid).put("emoji", emoji)
    }
    arr.put(entry)
    prefs.edit().putString("list", arr.toString()).apply()
  }

  fun takeAll(ctx: Context): String {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val s = prefs.getString("list", "[]") ?: "[]"
    // The list is removed once read, so the caller owns the returned raw JSON array.
    prefs.edit().remove("list").apply()
    return s
  }
}
