// Stand-in for ML Kit's Translation and Translator (ML Kit translate is not served here): a
// translator fails while its pair's models are missing, and else tags the text with the pair,
// e.g. "[fr→en] bonjour".
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import java.io.Closeable

interface Translator : Closeable {
  fun translate(input: String): Task<String>
  fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
  override fun close()
}

object Translation {
  @JvmStatic
  fun getClient(options: TranslatorOptions): Translator = object : Translator {
    private val models = listOf(options.sourceLanguage, options.targetLanguage)
      .filter { it != TranslateLanguage.ENGLISH }
      .map { TranslateRemoteModel.Builder(it).build() }

    override fun translate(input: String): Task<String> {
      val missing = models.firstOrNull { !RemoteModelManager.getInstance().has(it.modelName) }
      return if (missing != null) Tasks.forException(IllegalStateException("model ${missing.modelName} is not downloaded"))
      else Tasks.forResult("[${options.sourceLanguage}→${options.targetLanguage}] $input")
    }

    override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
      models.forEach { RemoteModelManager.getInstance().download(it, conditions) }
      return Tasks.forResult(null)
    }

    override fun close() {}
  }
}
