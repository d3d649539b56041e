// Stand-in for ML Kit's RemoteModelManager (its models come from a download server that can't be
// reached): a model counts as downloaded once it was downloaded in this process.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

abstract class RemoteModel(val modelName: String)

class RemoteModelManager private constructor() {
  private val downloaded = ConcurrentHashMap.newKeySet<String>()

  internal fun has(modelName: String) = modelName in downloaded

  fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(has(model.modelName))

  fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void> {
    downloaded += model.modelName
    return Tasks.forResult(null)
  }

  companion object {
    private val instance = RemoteModelManager()
    @JvmStatic fun getInstance(): RemoteModelManager = instance
  }
}
