// Stand-in for React Native's HeadlessJsTaskService (the JS runtime can't run here): the service
// takes its task config and hands the task to the host, which records it.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import java.util.concurrent.CopyOnWriteArrayList

abstract class HeadlessJsTaskService : Service() {

  protected abstract fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig?

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent)
    if (config != null) startTask(config) else stopSelf(startId)
    return START_NOT_STICKY
  }

  protected fun startTask(taskConfig: HeadlessJsTaskConfig) {
    acquireWakeLockNow(this)
    startedTasks += taskConfig
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /** The host's JS task queue: every task handed to it, in order. */
    val startedTasks = CopyOnWriteArrayList<HeadlessJsTaskConfig>()
    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    @Synchronized
    fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.canonicalName).apply {
        setReferenceCounted(false)
        acquire()
      }
    }
  }
}
