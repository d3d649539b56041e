package expo.modules.wunacall

import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessorFactoryInterface
import java.nio.ByteBuffer
import kotlin.math.ln
import kotlin.math.pow
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoFrame

// Low-light enhancement for outgoing video, registered with ProcessorProvider
// under NAME ("wunachat-lowlight").
//
// The correction is a single mean-luminance gamma applied to the Y plane ONLY
// (U/V byte-copied) — one 256-entry LUT, no per-pixel colour maths. It is
// switched on by a dark scene with hysteresis (dark below a mean Y of 70,
// bright again above 95). Gamma on Y cannot introduce a colour cast or blow
// out highlights.
object LowLight {
  /**
   * Registration is attempted once; a failed addProcessor leaves registered false, so a later call
   * retries it.
   */
  const val NAME = "wunachat-lowlight"
  @Volatile private var registered = false

  fun register() {
    if (registered) return
    try {
      ProcessorProvider.addProcessor(NAME, object : VideoFrameProcessorFactoryInterface {
        override fun build(): VideoFrameProcessor = Processor()
      })
      registered = true
    } catch (_: Throwable) {}
  }

  class Processor : VideoFrameProcessor {
    private var count = 0
    private var dark = false
    private var lut = ByteArray(256)   // maps old Y -> lifted Y (gamma)
    private var row = ByteArray(0)

    override fun process(frame: VideoFrame, tex: SurfaceTextureHelper?): VideoFrame {
      count++
      // Measure mean luminance over Y on the first frame and then every 15th
      // (~2 Hz at 30 fps). The correction itself runs on every frame while
      // the scene is considered dark.
      val measure = count % 15 == 1
      // Bright scene on a non-measuring frame: skip the I420 conversion and return the input as
      // is.
      if (!dark && !measure) return pass(frame)
      val src = try { frame.buffer.toI420() } catch (_: Throwable) { null } ?: return pass(frame)
      var out: JavaI420Buffer? = null
      return try {
        val w = src.width; val h = src.height
        val yB = src.dataY; val ys = src.strideY
        if (measure) {
          var sum = 0L; var n = 0
          var y = 0
          while (y < h) {
            val o = y * ys
            var x = 0
            // Samples every 16th pixel of every 16th row, e.g. 640x480 gives 40 x 30 = 1200
            // samples.
            while (x < w) { sum += (yB.get(o + x).toInt() and 0xFF); n++; x += 16 }
            y += 16
          }
          // n is zero only for an empty plane; 128 lies between both thresholds, so the dark state
          // is kept.
          val mean = if (n > 0) sum.toDouble() / n else 128.0
          // A mean between 70 and 95 keeps the current state, so the effect does not flicker near
          // one threshold.
          if (!dark && mean < 70.0) dark = true else if (dark && mean > 95.0) dark = false
          // The LUT is rebuilt only on measuring frames; frames in between reuse the last one.
          if (dark) makeLut(mean)
        }
        if (!dark) return pass(frame)   // corrected frame only where it applies
        out = JavaI420Buffer.allocate(w, h)
        // The row buffer only grows and is shared with copyPlane for the chroma rows.
        if (row.size < w) row = ByteArray(w)
        // Y: gamma LUT row copy.
        val yOut = out.dataY
        for (yIdx in 0 until h) {
          yB.position(yIdx * ys); yB.get(row, 0, w)
          for (x in 0 until w) row[x] = lut[row[x].toInt() and 0xFF]
          yOut.position(yIdx * out.strideY); yOut.put(row, 0, w)
        }
        // Chroma passes through untouched.
        copyPlane(src.dataU, src.strideU, out.dataU, out.strideU, (w + 1) / 2, (h + 1) / 2)
        copyPlane(src.dataV, src.strideV, out.dataV, out.strideV, (w + 1) / 2, (h + 1) / 2)
        VideoFrame(out, frame.rotation, frame.timestampNs)
      } catch (_: Throwable) {
        // No VideoFrame owns out yet, so it is released here on failure.
        out?.release()
        pass(frame)
      } finally {
        // Runs on every path, including the early return for a scene that is no longer dark.
        src.release()
      }
    }

    private fun pass(frame: VideoFrame): VideoFrame { frame.retain(); return frame }

    // Gamma that lifts the mean Y toward ~115. gamma<1 brightens;
    // solving target = (mean/255)^gamma gives gamma = ln(target)/ln(mean/255).
    private fun makeLut(mean: Double) {
      // Clamping keeps ln(m) finite and away from zero. Example: mean 50 gives m 0.196, and
      // ln(0.451)/ln(0.196) gives a gamma of about 0.49. Mean 20 would give 0.31, which is clamped
      // to 0.4.
      val m = mean.coerceIn(8.0, 250.0) / 255.0
      val target = 115.0 / 255.0
      val gamma = (ln(target) / ln(m)).coerceIn(0.4, 1.0)
      val l = ByteArray(256)
      for (i in 0 until 256) {
        val v = 255.0 * (i / 255.0).pow(gamma)
        // Both endpoints stay fixed: 0 maps to 0 and 255 maps to 255.
        l[i] = v.coerceIn(0.0, 255.0).toInt().toByte()
      }
      lut = l
    }

    private fun copyPlane(s: ByteBuffer, ss: Int, d: ByteBuffer, ds: Int, w: Int, h: Int) {
      if (row.size < w) row = ByteArray(w)
      for (y in 0 until h) {
        s.position(y * ss); s.get(row, 0, w)
        d.position(y * ds); d.put(row, 0, w)
      }
    }

  }
}
