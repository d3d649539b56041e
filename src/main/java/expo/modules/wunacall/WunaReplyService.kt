package expo.modules.wunacall

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/** Runs the JS task "WunaReply" with a notification's reply or reaction (conv, text or emoji, mid). */
class WunaReplyService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val extras = intent?.extras ?: return null
    return HeadlessJsTaskConfig("WunaReply", Arguments.fromBundle(extras), 60_000, true)
  }
}
