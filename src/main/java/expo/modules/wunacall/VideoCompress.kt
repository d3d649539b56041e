package expo.modules.wunacall

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import expo.modules.kotlin.Promise
import java.io.File

/**
 * On-device video compression via Jetpack Media3 [Transformer].
 *
 * The output is an MP4 file written to the given output path; we resolve its
 * `file://` URI.
 */
@UnstableApi
object VideoCompress {

  // The Transformer is built and started on the main thread.
  private val main = Handler(Looper.getMainLooper())

  /**
   * Re-encode [inUri] (content:// or file://) into [outUri] (file://) at a
   * bounded resolution/bitrate. quality: 0 480p/0.7 Mbps · 1 720p/1.3 · 2 1080p/3.5.
   * Resolves the output file URI string, or rejects.
   */
  fun compress(
    ctx: Context,
    inUri: String,
    outUri: String,
    width: Int,
    height: Int,
    quality: Int,
    promise: Promise,
    // Trim window; -1 = no trim. Media3 clips + re-encodes the range.
    startMs: Long = -1,
    endMs: Long = -1
  ) {
    // Setup and the listener callbacks both run on the main looper, and the promise is settled
    // from there.
    main.post {
      try {
        val out = File(Uri.parse(outUri).path ?: outUri)
        out.parentFile?.mkdirs()
        // Any old file is removed, so the returned URI never points at a previous result.
        if (out.exists()) out.delete()

        // Any quality other than 0 or 2 gets the 720p tier.
        val (maxEdge, shortEdge, bitRate) = when (quality) {
          0 -> Triple(854, 480, 700_000)
          2 -> Triple(1920, 1080, 3_500_000)
          else -> Triple(1280, 720, 1_300_000)
        }
        // Scale to the quality's short side only when the source exceeds its box; keeps aspect.
        val scale = if (Math.min(width, height) <= shortEdge && Math.max(width, height) <= maxEdge) {
          null
        } else Presentation.createForShortSide(shortEdge)

        val finish = object : Transformer.Listener {
          override fun onCompleted(composition: Composition, result: ExportResult) {
            promise.resolve(Uri.fromFile(out).toString())
          }
          override fun onError(composition: Composition, result: ExportResult, ex: ExportException) {
            // Partial output is removed before rejecting.
            try { out.delete() } catch (_: Throwable) {}
            promise.reject("E_COMPRESS", ex.message ?: "could not compress", ex)
          }
        }

        // With a trim window we clip at the MediaItem boundary (re-encoded);
        // without one we hand Media3 the whole file.
        val item = if (startMs >= 0 && endMs > startMs) {
          MediaItem.Builder()
            .setUri(Uri.parse(inUri))
            .setClippingConfiguration(
              MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(startMs)
                .setEndPositionMs(endMs)
                .build()
            )
            .build()
        } else MediaItem.fromUri(Uri.parse(inUri))
        val edited = EditedMediaItem.Builder(item)
          .setEffects(if (scale != null) Effects(emptyList(), listOf(scale)) else Effects.EMPTY)
          .build()

        // Fallback lets the encoder substitute settings the device supports when the request is
        // unsupported.
        val encoderFactory = DefaultEncoderFactory.Builder(ctx.applicationContext)
          .setRequestedVideoEncoderSettings(
            VideoEncoderSettings.Builder().setBitrate(bitRate).build()
          )
          .setEnableFallback(true)
          .build()

        val transformer = Transformer.Builder(ctx.applicationContext)
          .setVideoMimeType(MimeTypes.VIDEO_H264)
          .setAudioMimeType(MimeTypes.AUDIO_AAC)
          .setEncoderFactory(encoderFactory)
          .addListener(finish)
          .build()

        transformer.start(edited, out.path)
      } catch (e: Throwable) {
        // Only setup failures land here; after start() the listener settles the promise.
        promise.reject("E_COMPRESS", e.message ?: "could not compress", e)
      }
    }
  }
}
