// Stand-in for ML Kit's TranslateRemoteModel (ML Kit translate is not served here).
package com.google.mlkit.nl.translate

import com.google.mlkit.common.model.RemoteModel

class TranslateRemoteModel private constructor(language: String) : RemoteModel(language) {
  class Builder(private val language: String) {
    fun build() = TranslateRemoteModel(language)
  }
}
