// Stand-in for ML Kit's SelfieSegmenterOptions (ML Kit segmentation is not served here).
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val detectorMode: Int, val rawSizeMask: Boolean) {
  class Builder {
    private var mode = SINGLE_IMAGE_MODE
    private var raw = false
    fun setDetectorMode(mode: Int): Builder = apply { this.mode = mode }
    fun enableRawSizeMask(): Builder = apply { raw = true }
    fun build() = SelfieSegmenterOptions(mode, raw)
  }

  companion object {
    const val STREAM_MODE = 1
    const val SINGLE_IMAGE_MODE = 2
  }
}
