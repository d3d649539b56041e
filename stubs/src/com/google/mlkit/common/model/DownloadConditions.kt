// Stand-in for ML Kit's DownloadConditions (ML Kit's model downloads are not served here).
package com.google.mlkit.common.model

class DownloadConditions private constructor(val isWifiRequired: Boolean) {
  class Builder {
    private var wifi = false
    fun requireWifi(): Builder = apply { wifi = true }
    fun build() = DownloadConditions(wifi)
  }
}
