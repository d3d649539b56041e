/*
 * Runs the module's compressVideo and trimVideo through callAsync and checks the MP4 files they
 * write. A fake AAC encoder is registered before each test; it is found through
 * ShadowMediaCodecList by its name, copies input to output and reports csd-0 when configured.
 * compress keeps the main looper's clock moving until the promise settles. seconds reads the
 * written movie's length back from its mvhd header.
 */
package expo.modules.wunacall

import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import expo.modules.kotlin.ModuleHolder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Compression through media3's Transformer, with the device's codecs given through Robolectric's
 * codec shadows. Robolectric has no GL, so the input the test makes is a sound track (WAV).
 */
class VideoTest : Hosted() {

  /** This device: an AAC encoder, which reports its AudioSpecificConfig (LC, 44.1 kHz, mono) as csd-0. */
  @Before fun deviceCodecs() {
    val caps = CodecCapabilitiesBuilder.newBuilder()
      .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC) })
      .setIsEncoder(true)
      .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC }))
      .build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.aac.encoder").setIsEncoder(true).setCapabilities(caps).build())
    // A codec made by name finds its behaviour by that name.
    ShadowMediaCodec.addEncoder("c2.test.aac.encoder", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, object : ShadowMediaCodec.CodecConfig.Codec {
      // Passes PCM through unchanged, with 64 KiB buffers on each side.
      override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
      override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        // Sets csd-0 on the format that configure receives.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x12, 0x08)))
      }
    }))
  }

  private fun wav(name: String, seconds: Int): File {
    // n samples of mono 16-bit audio at 44.1 kHz follow a 44-byte header.
    val rate = 44_100; val n = rate * seconds
    val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size is the file length minus 8: the 36 header bytes after it plus the data.
    b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
    // PCM format 1, one channel, a byte rate of rate × 2, block align 2 and 16 bits per sample.
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(n * 2)
    // A sawtooth from 0 to 9950 in steps of 50, repeating every 200 samples.
    repeat(n) { b.putShort(((it % 200) * 50).toShort()) }
    return file(name, b.array())
  }

  /** Media3 schedules its work on the clock, so the clock runs while the test waits. */
  private fun compress(fn: String, vararg args: Any?): ModuleHolder.HostPromise {
    val p = module.callAsync(fn, *args)
    // Gives up after 30 s of wall time and returns the unsettled promise, so the assertions fail
    // instead of hanging.
    val end = System.currentTimeMillis() + 30_000
    // Advances the main looper 10 ms at a time.
    while (!p.settled && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper(10, MILLISECONDS)
    return p
  }

  /** The movie's duration, from its mvhd box. */
  private fun seconds(f: File): Double {
    val b = f.readBytes()
    // ISO-8859-1 maps each byte to one char, so the index equals the byte offset; + 4 skips the
    // box type to reach version and flags.
    val at = String(b, Charsets.ISO_8859_1).indexOf("mvhd") + 4
    val box = ByteBuffer.wrap(b, at, 20)
    val v = box.int
    // Only version 0 is read, whose times and duration fields are 32 bits.
    check(v shr 24 == 0)
    // Skips the creation and modification times.
    box.int; box.int
    val scale = box.int
    // The duration is read as unsigned and divided by the timescale; for example, 2000 over 1000
    // gives 2.0 s.
    return box.int.toLong().and(0xFFFFFFFFL).toDouble() / scale
  }

  @Test fun compressAndTrimWriteAnMp4() {
    val src = Uri.fromFile(wav("clip.wav", 2)).toString()
    val whole = File(app.cacheDir, "out/whole.mp4")
    assertEquals(Uri.fromFile(whole).toString(), compress("compressVideo", src, whole.path, 1920.0, 1080.0, 1.0).value)
    // An MP4 file opens with a box whose type, at bytes 4 to 8, is ftyp.
    assertEquals("ftyp", String(whole.readBytes().copyOfRange(4, 8)))

    val part = File(app.cacheDir, "out/part.mp4")
    assertEquals(Uri.fromFile(part).toString(), compress("trimVideo", src, part.path, 640.0, 360.0, 0.0, 500.0, 1500.0).value)
    // Trimming from 500 to 1500 ms should leave about 1 s; both durations are checked within 0.4
    // s.
    assertEquals(2.0, seconds(whole), 0.4)
    assertEquals(1.0, seconds(part), 0.4)
  }

  @Test fun anUnreadableInputRejectsAndLeavesNoOutput() {
    val out = File(app.cacheDir, "out/bad.mp4")
    // 1000 bytes of 7 form no readable container, so the promise rejects with E_COMPRESS and no
    // output file is left behind.
    val p = compress("compressVideo", Uri.fromFile(file("bad.mp4", ByteArray(1000) { 7 })).toString(), out.path, 640.0, 360.0, 1.0)
    assertEquals("E_COMPRESS", p.code)
    assertFalse(out.exists())
  }
}
