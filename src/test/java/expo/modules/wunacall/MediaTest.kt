/*
 * Drives the module's live captions, file transcription, translation and video processors under
 * Robolectric, playing the device's part through shadowed speech recognizers, media extractors and
 * codecs, connectivity and LiveKit's recorded-audio dispatcher. Each test calls module functions
 * through the inherited call, await and callAsync helpers. It then answers as the device would: it
 * feeds call audio, triggers recognizer callbacks or hands frames to processors. Finally it checks
 * the returned values, rejection codes or events sent to JS. Background work is awaited by polling
 * with until, and the main looper is idled after starting and stopping captions so work posted
 * there has run.
 */
package expo.modules.wunacall

import android.media.MediaCodec
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.livekit.reactnative.LiveKitReactNative
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource

class MediaTest : Hosted() {
  /**
   * Stops captions and turns blur off after each test, because processors come from the static
   * ProcessorProvider and a running session or enabled blur would otherwise carry into the next
   * test.
   */
  @After fun quiet() {
    call("stopLiveCaption")
    call("setBackgroundBlurEnabled", false)
  }

  /**
   * Re-read on every use, so it follows whichever recognizer was created most recently.
   */
  private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
  /**
   * A recognizer result bundle holding the one candidate text.
   */
  private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

  // ---- live captions ----

  /** 10 ms of 48 kHz stereo 16-bit call audio, left and right constant. */
  private fun callAudio(left: Short, right: Short): ByteBuffer {
    // 480 frames of two 16-bit samples take 480 × 4 = 1920 bytes, which is 10 ms at 48 kHz.
    val b = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.LITTLE_ENDIAN)
    repeat(480) { b.putShort(left).putShort(right) }
    // Flips so the dispatcher reads from position 0 up to the 1920 bytes written.
    b.flip()
    // Hands the block to LiveKit's dispatcher with the stated format: 16 bits, 48000 Hz, 2
    // channels, 480 frames.
    LiveKitReactNative.audioRecordSamplesDispatcher.onAudioRecordSamples(b, 16, 48_000, 2, 480, 0)
    return b
  }

  private fun readMono(input: FileInputStream): ShortArray {
    // 320 bytes are 160 mono 16-bit samples, which is one 10 ms callAudio block brought down from
    // 48 kHz to the 16 kHz the recognizer intent declares.
    val bytes = ByteArray(320)
    var got = 0
    // A pipe read can return fewer bytes than asked, so reads repeat until the buffer is full; the
    // -1 returned at end of stream is clamped to 0 so the count never goes backwards.
    until { got += input.read(bytes, got, bytes.size - got).coerceAtLeast(0); got == bytes.size }
    val s = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    return ShortArray(160) { s.get(it) }
  }

  @Test fun liveCaptionsHearTheCallAndReportText() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    assertEquals(true, call("liveCaptionAvailable"))
    assertEquals(true, call("startLiveCaption", "en-US"))
    shadowOf(Looper.getMainLooper()).idle()
    val intent = recognizer().lastRecognizerIntent
    assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    // The intent must declare the 16 kHz rate that readMono's 160 samples per 10 ms depend on.
    assertEquals(16_000, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0))
    @Suppress("DEPRECATION")
    val pipe = intent.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE)!!
    val heard = FileInputStream(pipe.fileDescriptor)

    // Left 1000 and right 3000 must come out as their mean, 2000, in every mono sample.
    callAudio(1000, 3000)
    assertTrue(readMono(heard).all { it == 2000.toShort() })
    call("pauseLiveCaption", true)
    // While paused the pipe still receives a 10 ms block, but every sample in it is zero.
    callAudio(1000, 3000)
    assertTrue(readMono(heard).all { it == 0.toShort() })

    // A partial result becomes a non-final caption, and a segment result becomes a final one with
    // its surrounding spaces trimmed.
    recognizer().triggerOnPartialResults(results("hel"))
    recognizer().triggerOnSegmentResults(results(" hello there "))
    assertEquals(listOf("hel" to false, "hello there" to true), events("onCaption").map { it!!.getString("text") to it.getBoolean("final") })

    call("stopLiveCaption")
    // The recognizer is destroyed only once the main looper has run the work posted by
    // stopLiveCaption.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(recognizer().isDestroyed)
  }

  @Test fun aPermissionErrorEndsCaptionsAndUnavailableStartsNothing() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    call("startLiveCaption", "en-US")
    shadowOf(Looper.getMainLooper()).idle()
    // A permission error is reported as onCaptionError with reason permission.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
    assertEquals(listOf("permission"), events("onCaptionError").map { it!!.getString("reason") })

    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    // With on-device recognition unavailable, startLiveCaption returns false.
    assertEquals(false, call("startLiveCaption", "en-US"))
  }

  // ---- transcription ----

  /** A recording the test writes, and the device's extractor and pass-through PCM decoder for it. */
  private fun recording(name: String, mime: String = "audio/mp4a-latm"): String {
    // The file itself is empty; the shadow extractor serves the track registered under its path.
    val path = file(name, ByteArray(0)).path
    val pcm = ByteBuffer.allocate(16_000 * 2).order(ByteOrder.LITTLE_ENDIAN)
    // One second of 16 kHz mono PCM: 16000 samples of 2 bytes each, rising from 0 to 99 and
    // repeating.
    repeat(16_000) { pcm.putShort((it % 100).toShort()) }
    val format = MediaFormat.createAudioFormat(mime, 16_000, 1)
    if (!mime.startsWith("audio/")) format.setString(MediaFormat.KEY_MIME, mime)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array())
    // The decoder copies each 4096-byte input buffer to its output, so the PCM reaches the
    // recognizer unchanged.
    ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
    return path
  }

  @Test fun transcribeDecodesARecordingAndJoinsTheSegments() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    assertEquals(true, call("transcribeAvailable"))
    val p = module.callAsync("transcribe", recording("voice.m4a"), "fr-FR")
    // transcribe runs in the background, so the test waits until a recognizer and its intent exist
    // before answering for the device.
    until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null && recognizer().lastRecognizerIntent != null }
    assertEquals("fr-FR", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    recognizer().triggerOnSegmentResults(results("bonjour"))
    recognizer().triggerOnSegmentResults(results("à tous"))
    // Ending the segmented session settles the promise with the segments joined by single spaces.
    recognizer().triggerOnEndOfSegmentedSession()
    until { p.settled }
    assertEquals("bonjour à tous", p.value)
  }

  @Test fun transcribeFailuresAreRejectedByKind() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    // A track whose mime is video rejects with E_FAILED.
    assertEquals("E_FAILED", await("transcribe", recording("video.mp4", MediaFormat.MIMETYPE_VIDEO_AVC), "en").code)

    val p = module.callAsync("transcribe", recording("talk.m4a"), "xx")
    until { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { recognizer().lastRecognizerIntent } != null }
    // ERROR_LANGUAGE_NOT_SUPPORTED turns into the rejection code E_LANGUAGE.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
    until { p.settled }
    assertEquals("E_LANGUAGE", p.code)

    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    // Without on-device recognition, transcription rejects with E_UNSUPPORTED.
    assertEquals("E_UNSUPPORTED", await("transcribe", recording("any.m4a"), "en").code)
  }

  // ---- translation ----

  @Test fun translateATextThroughTheDownloadedPacks() {
    // French text translated to English comes back marked with the language pair; English text
    // sent to an English target comes back as SAME.
    assertEquals("[fr→en] merci bonjour", await("translate", "merci bonjour", "en", false).value)
    assertEquals("SAME", await("translate", "hello, how are you", "en-GB", false).value)
    assertEquals(true, await("downloadTranslation", "en", true).value)
  }

  @Test fun translateRefusesUnknownLanguagesAndMissingPacksOnAMeteredNetwork() {
    // An unknown target language and text with no detectable language both reject with E_LANGUAGE.
    assertEquals("E_LANGUAGE", await("translate", "hello", "tlh", false).code)
    assertEquals("E_LANGUAGE", await("translate", "1234 5678", "en", false).code)
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // Capabilities built with nothing set lack NOT_METERED, so the active network counts as
    // metered.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    val refused = await("translate", "hallo ich bin da", "en", true)
    // The German pack is missing, so the call rejects with E_NEEDS_DOWNLOAD, and the message names
    // the language after the colon.
    assertEquals("E_NEEDS_DOWNLOAD", refused.code)
    assertEquals("E_NEEDS_DOWNLOAD:de", refused.message)
    assertEquals(true, await("downloadTranslation", "de", true).value)
    // Once the German pack is downloaded, the same request succeeds.
    assertEquals("[de→en] hallo ich bin da", await("translate", "hallo ich bin da", "en", true).value)
  }

  // ---- video effects ----

  private fun frame(w: Int, h: Int, y: (Int, Int) -> Int): VideoFrame {
    // The Y plane comes from the callback, and U and V are set to 100 and 150 so the tests can
    // check that chroma passes through unchanged.
    val b = JavaI420Buffer.allocate(w, h)
    val yp = b.dataY
    // Rows are addressed by strideY, which can be wider than w.
    for (r in 0 until h) for (c in 0 until w) yp.put(r * b.strideY + c, y(c, r).toByte())
    val u = b.dataU; val v = b.dataV
    // 150 does not fit in a signed Byte, so it is stored as its two's-complement byte and must be
    // read back with and 0xFF.
    for (i in 0 until u.capacity()) { u.put(i, 100); v.put(i, 150.toByte()) }
    return VideoFrame(b, 0, 1L)
  }

  private fun lumaAt(f: VideoFrame, x: Int, y: Int): Int {
    val b = f.buffer as VideoFrame.I420Buffer
    // Masks with 0xFF because luma above 127 reads back negative; for example, 220 reads as -36.
    return b.dataY.get(y * b.strideY + x).toInt() and 0xFF
  }

  @Test fun lowLightBrightensDarkFramesOnly() {
    assertTrue(ProcessorProvider.getProcessor(BackgroundBlur.NAME_WITH_LOWLIGHT) != null)
    val low = ProcessorProvider.getProcessor(LowLight.NAME)!!
    val dark = frame(64, 48) { _, _ -> 30 }
    val lit = low.process(dark, null)
    // A frame of luma 30 everywhere must come back brighter than 60, with its chroma untouched.
    assertTrue(lumaAt(lit, 10, 10) > 60)
    val out = lit.buffer as VideoFrame.I420Buffer
    assertEquals(100, out.dataU.get(0).toInt())
    assertEquals(150, out.dataV.get(5).toInt() and 0xFF)

    val bright = frame(64, 48) { _, _ -> 200 }
    // A bright frame is passed on as the very same buffer, not a processed copy.
    assertSame(bright.buffer, ProcessorProvider.getProcessor(LowLight.NAME)!!.process(bright, null).buffer)
  }

  @Test fun backgroundBlurBlursTheBackgroundAndKeepsThePerson() {
    val blur = ProcessorProvider.getProcessor(BackgroundBlur.NAME)!!
    // A bright person in the middle of a dark, patterned room.
    val scene = { x: Int, y: Int -> if (x in 16..47 && y in 16..47) 220 else if ((x / 2 + y / 2) % 2 == 0) 10 else 50 }
    // Blur is off: frames pass as they are.
    val before = frame(64, 64, scene)
    assertSame(before.buffer, blur.process(before, null).buffer)
    assertEquals(true, call("setBackgroundBlurEnabled", true))
    assertEquals(true, call("isBackgroundBlurEnabled"))
    var out = blur.process(frame(64, 64, scene), null)
    // Segmentation may take several frames, so frames are pushed until the corner pixel is neither
    // of the pattern's two values.
    until { out = blur.process(frame(64, 64, scene), null); lumaAt(out, 2, 2) !in listOf(10, 50) }
    // The person's square keeps its luma of 220.
    assertEquals(220, lumaAt(out, 32, 32))
    // The room alternates 10 and 50 in 2-pixel cells, so blurring lands near their mean of 30.
    assertTrue(lumaAt(out, 2, 2) in 20..40)

    call("setBackgroundBlurEnabled", false)
    val f = frame(64, 64, scene)
    assertSame(f.buffer, blur.process(f, null).buffer)
    // Turned on again, the processor already on the track blurs again.
    call("setBackgroundBlurEnabled", true)
    // The same processor instance starts blurring again without being fetched anew.
    until { out = blur.process(frame(64, 64, scene), null); lumaAt(out, 2, 2) !in listOf(10, 50) }
  }

  @Test fun repeatedSegmentationFailuresReachJs() {
    val blur = ProcessorProvider.getProcessor(BackgroundBlur.NAME)!!
    call("setBackgroundBlurEnabled", true)
    // Tiny 4 × 4 frames are fed until segmentation has failed often enough to raise onBlurError,
    // reported with reason unsupported.
    until { blur.process(frame(4, 4) { _, _ -> 9 }, null); events("onBlurError").isNotEmpty() }
    assertEquals("unsupported", events("onBlurError").first()!!.getString("reason"))
  }
}
