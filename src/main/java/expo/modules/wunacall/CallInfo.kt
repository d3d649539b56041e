package expo.modules.wunacall

import android.os.Bundle
import androidx.core.os.bundleOf
import org.json.JSONObject

/**
 * One incoming call, as a push or Telecom hands it over. `expiresAt` = 0 rings until stopped.
 */
data class CallInfo(
  val callId: String,
  val conversationId: String,
  val video: Boolean,
  val callerName: String,
  val group: Boolean,
  val groupTitle: String,
  val ringToken: String,
  val expiresAt: Long,
) {
  // A group call shows its title when it has one, else the caller.
  val displayName: String get() = if (group && groupTitle.isNotEmpty()) groupTitle else callerName

  fun toBundle(): Bundle = bundleOf(
    "callId" to callId,
    "conversationId" to conversationId,
    "video" to video,
    "callerName" to callerName,
    "group" to group,
    "groupTitle" to groupTitle,
    "ringToken" to ringToken,
    "expiresAt" to expiresAt,
  )

  companion object {
    /** Null without a callId. */
    fun from(b: Bundle?): CallInfo? {
      val id = b?.getString("callId")?.takeIf { it.isNotEmpty() } ?: return null
      return CallInfo(
        id, b.getString("conversationId").orEmpty(), b.getBoolean("video"), b.getString("callerName").orEmpty(),
        b.getBoolean("group"), b.getString("groupTitle").orEmpty(), b.getString("ringToken").orEmpty(),
        b.getLong("expiresAt"),
      )
    }

    /** Null without a callId. A push's data map holds every value as a string ("true", "1700000000000"). */
    fun from(o: JSONObject): CallInfo? {
      val id = o.optString("callId").takeIf { it.isNotEmpty() } ?: return null
      return CallInfo(
        id, o.optString("conversationId"), o.optBoolean("video"), o.optString("callerName"),
        o.optBoolean("group"), o.optString("groupTitle"), o.optString("ringToken"), o.optLong("expiresAt"),
      )
    }
  }
}
