// Stand-in for ML Kit's selfie segmentation (not served here): each pixel's foreground confidence
// follows its brightness against the image's mean brightness; an image under 8x8 can't be segmented.
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SegmentationMask internal constructor(val buffer: ByteBuffer, val width: Int, val height: Int)

interface Segmenter : Closeable {
  fun process(image: InputImage): Task<SegmentationMask>
  override fun close()
}

object Segmentation {
  @JvmStatic
  fun getClient(options: SelfieSegmenterOptions): Segmenter = object : Segmenter {
    override fun process(image: InputImage): Task<SegmentationMask> {
      val w = image.width; val h = image.height
      if (w < 8 || h < 8) return Tasks.forException(IllegalArgumentException("image too small to segment"))
      // NV21 and the other formats used here start with the luma plane.
      val mean = (0 until w * h).sumOf { image.bytes[it].toInt() and 0xFF }.toFloat() / (w * h)
      val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
      val conf = buf.asFloatBuffer()
      for (i in 0 until w * h) conf.put((0.5f + ((image.bytes[i].toInt() and 0xFF) - mean) / 64f).coerceIn(0f, 1f))
      return Tasks.forResult(SegmentationMask(buf, w, h))
    }

    override fun close() {}
  }
}
