/*
 * Decodes a saved recording's first audio track with MediaExtractor and MediaCodec, downmixes it
 * to mono and linearly resamples it to 16 kHz little-endian 16-bit PCM, then streams that into an
 * on-device SpeechRecognizer through a pipe. transcribe checks availability, decodes on a
 * background thread, then posts recognise to the main looper. recognise writes the PCM into the
 * pipe from another thread while listener callbacks collect text. A shared done flag inside the
 * nested finish function lets only the first of results, session end, error, start failure or the
 * 120-second timeout settle the promise.
 */
package expo.modules.wunacall

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import expo.modules.kotlin.Promise
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * On-device speech-to-text for saved recordings. The audio is decoded to
 * 16 kHz mono 16-bit PCM first and streamed into the on-device recogniser
 * over a pipe as its AUDIO_SOURCE.
 */
internal object Transcribe {
    // Spelled literally rather than taken from RecognizerIntent.
    private const val EXTRA_SEGMENTED_SESSION = "android.speech.extra.SEGMENTED_SESSION"
    /**
     * Target sample rate in Hz, used by resample and in the recogniser's sampling-rate extra, and
     * also the starting capacity of ShortArrayBuilder.
     */
    private const val RATE = 16000
    /**
     * Recogniser destruction, the posted call to recognise and the timeout all run through this
     * main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Returns false below API 33, and also when the platform query throws, so callers always get a
     * plain boolean.
     */
    fun available(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 33) return false
        return try {
            SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Rejects E_UNSUPPORTED before any work is done. A decode exception becomes E_FAILED with a
     * "decode:" prefix, and audio that decodes to nothing resolves "" without creating a
     * recogniser.
     */
    fun transcribe(ctx: Context, uri: String, lang: String, promise: Promise) {
        if (!available(ctx)) {
            promise.reject("E_UNSUPPORTED", "unsupported", null)
            return
        }
        Thread {
            val pcm = try {
                decodeToPcm16k(ctx, uri)
            } catch (e: Throwable) {
                promise.reject("E_FAILED", "decode: ${e.message}", e)
                return@Thread
            }
            if (pcm.isEmpty()) {
                promise.resolve("")
                return@Thread
            }
            // The recogniser is created and driven on the main thread.
            main.post {
                // Repeats the API 33 check that available applies, so recognise is reached only
                // behind it.
                if (Build.VERSION.SDK_INT >= 33) {
                    recognise(ctx, pcm, lang, promise)
                } else {
                    promise.reject("E_UNSUPPORTED", "unsupported", null)
                }
            }
        }.start()
    }

    private fun decodeToPcm16k(ctx: Context, uri: String): ByteArray {
        val ex = MediaExtractor()
        try {
            val u = Uri.parse(uri)
            if (u.scheme == "content") {
                ex.setDataSource(ctx, u, null)
            } else {
                ex.setDataSource(u.path ?: uri)
            }
            var track = -1
            var fmt: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                // Only the first track whose MIME starts with "audio/" is decoded, and later audio
                // tracks are ignored.
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                    track = i; fmt = f; break
                }
            }
            if (track < 0) throw IllegalStateException("no audio")
            ex.selectTrack(track)

            val codec = MediaCodec.createDecoderByType(fmt!!.getString(MediaFormat.KEY_MIME) ?: "audio/mp4a-latm")
            try {
                codec.configure(fmt, null, null, 0)
                codec.start()
                try {
                    // These start from the container format and are overwritten on
                    // INFO_OUTPUT_FORMAT_CHANGED, so the downmix and resample use what the decoder
                    // actually emits.
                    var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    var chans = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    val out = ShortArrayBuilder()
                    val info = MediaCodec.BufferInfo()
                    var sawEnd = false
                    var eof = false
                    // The whole decode loop gets 60 seconds of wall-clock time. After that the
                    // exception surfaces in transcribe as an E_FAILED rejection.
                    val watchdog = System.currentTimeMillis()
                    while (!sawEnd) {
                        if (System.currentTimeMillis() - watchdog > 60_000)
                            throw IllegalStateException("too slow")
                        if (!eof) {
                            // The 10_000 µs timeouts keep the loop cycling between input, output
                            // and the watchdog check instead of blocking on one side.
                            val ii = codec.dequeueInputBuffer(10_000)
                            if (ii >= 0) {
                                val buf = codec.getInputBuffer(ii)!!
                                val read = ex.readSampleData(buf, 0)
                                // A negative read means the extractor is exhausted. One empty
                                // END_OF_STREAM buffer is queued, and eof stops any further input.
                                if (read < 0) {
                                    codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    eof = true
                                } else {
                                    codec.queueInputBuffer(ii, 0, read, ex.sampleTime, 0)
                                    ex.advance()
                                }
                            }
                        }
                        // Codes such as INFO_TRY_AGAIN_LATER match no branch and simply loop
                        // again. The loop exits only once an output buffer carries END_OF_STREAM,
                        // so all output is drained.
                        val oi = codec.dequeueOutputBuffer(info, 10_000)
                        when {
                            oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                val f2 = codec.outputFormat
                                rate = f2.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                chans = f2.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            }
                            oi >= 0 -> {
                                val ob = codec.getOutputBuffer(oi)
                                if (ob != null && info.size > 0) {
                                    ob.position(info.offset)
                                    ob.limit(info.offset + info.size)
                                    // Reads the decoded bytes as interleaved little-endian 16-bit
                                    // samples.
                                    val sb = ob.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                                    // Downmix each frame to mono by averaging its channels.
                                    val c = chans.coerceAtLeast(1)
                                    val frame = ShortArray(c)
                                    // Summing in an Int avoids Short overflow. For example, a
                                    // stereo frame (1000, -3000) sums to -2000 and is stored as
                                    // -1000. Samples left over when fewer than c remain in a
                                    // buffer are dropped.
                                    while (sb.remaining() >= c) {
                                        sb.get(frame)
                                        var sum = 0
                                        for (j in 0 until c) sum += frame[j]
                                        out.add((sum / c).toShort())
                                    }
                                }
                                // The buffer goes back to the codec even when it was empty. The
                                // end flag is checked after release, so the final buffer's samples
                                // are already collected.
                                codec.releaseOutputBuffer(oi, false)
                                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) sawEnd = true
                            }
                        }
                    }
                    // Uses the most recent sample rate, which is either the container's or the
                    // last one the decoder reported.
                    return resample(out.toArray(), rate)
                } finally {
                    // A failing stop is swallowed so that codec.release and then ex.release still
                    // run in the outer finally blocks.
                    try { codec.stop() } catch (_: Throwable) {}
                }
            } finally {
                codec.release()
            }
        } finally {
            ex.release()
        }
    }

    // Linear-interpolation resample to RATE, written as little-endian 16-bit PCM.
    private fun resample(src: ShortArray, from: Int): ByteArray {
        // Long arithmetic avoids overflow. For example, 44100 samples at 44100 Hz gives
        // 44100*16000/44100 = 16000 output samples. An empty source gives 0 and an empty array.
        val outLen = ((src.size.toLong() * RATE) / from.coerceAtLeast(1)).toInt()
        val bytes = ByteArray(outLen * 2)
        for (i in 0 until outLen) {
            // Maps each output index back to a fractional source position. For i=1 from 44100 Hz,
            // srcPos is 2.75625, so idx is 2, frac is 0.75625, and the value blends src[2] and
            // src[3]. Both indices are clamped to the last sample.
            val srcPos = i.toDouble() * from / RATE
            val idx = srcPos.toInt().coerceAtMost(src.size - 1)
            val next = (idx + 1).coerceAtMost(src.size - 1)
            val frac = srcPos - idx
            val v = (src[idx] * (1 - frac) + src[next] * frac).toInt().coerceIn(-32768, 32767)
            // The low byte is written first, giving little-endian order.
            bytes[i * 2] = (v and 0xff).toByte()
            bytes[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
        }
        return bytes
    }

    /**
     * Runs on the main thread via the post in transcribe. Failures to create the recogniser or the
     * pipe reject directly and return before finish exists.
     */
    private fun recognise(ctx: Context, pcm: ByteArray, lang: String, promise: Promise) {
        // Shared by finish and the writer thread: once set, further finish calls do nothing and
        // the writer stops between chunks.
        val done = AtomicBoolean(false)
        val results = StringBuilder()
        val recogniser = try {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
        } catch (e: Throwable) {
            promise.reject("E_UNSUPPORTED", "unsupported", e); return
        }
        val pipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (e: Throwable) {
            try {
                recogniser.destroy()
            } catch (_: Throwable) {
            }
            promise.reject("E_FAILED", "failed:pipe", e)
            return
        }

        // On its first call only, finish posts destroy to the main thread, closes the read end and
        // settles the promise. The result is the trimmed text, or E_LANGUAGE for "language", or
        // E_FAILED carrying the error string such as "failed:7".
        fun finish(error: String?) {
            if (done.compareAndSet(false, true)) {
                main.post {
                    try {
                        recogniser.destroy()
                    } catch (_: Throwable) {
                    }
                }
                try {
                    pipe[0].close()
                } catch (_: Throwable) {
                }
                if (error == null) promise.resolve(results.toString().trim())
                else promise.reject(if (error == "language") "E_LANGUAGE" else "E_FAILED", error, null)
            }
        }

        // Points the recogniser at the pipe's read end as mono 16-bit PCM at RATE and asks for a
        // segmented session keyed on that audio source.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE)
            .putExtra(EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)

        // Keeps only the first hypothesis of each bundle, trimmed, and joins non-blank pieces with
        // single spaces.
        fun take(bundle: Bundle?) {
            val t = bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim()
            if (!t.isNullOrEmpty()) {
                if (results.isNotEmpty()) results.append(' ')
                results.append(t)
            }
        }

        recogniser.setRecognitionListener(object : RecognitionListener {
            // Final results and the end of a segmented session both finish successfully, while
            // segment results only accumulate.
            override fun onResults(b: Bundle?) { take(b); finish(null) }
            override fun onSegmentResults(b: Bundle) { take(b) }
            override fun onEndOfSegmentedSession() { finish(null) }
            // NO_MATCH and SPEECH_TIMEOUT succeed with whatever text exists, possibly "". Language
            // errors request a model download for lang and reject E_LANGUAGE. Any other code
            // resolves if text was collected and otherwise rejects "failed:<code>".
            override fun onError(error: Int) {
                when (error) {
                    SpeechRecognizer.ERROR_NO_MATCH,
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> finish(null)
                    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
                        try {
                            recogniser.triggerModelDownload(
                                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                            )
                        } catch (_: Throwable) {
                        }
                        finish("language")
                    }
                    else -> finish(if (results.isNotEmpty()) null else "failed:$error")
                }
            }

            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(p: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        try {
            recogniser.startListening(intent)
        } catch (e: Throwable) {
            // The writer thread never starts on this path, so the write end is closed here after
            // finish.
            finish("failed:start")
            try {
                pipe[1].close()
            } catch (_: Throwable) {
            }
            return
        }

        // Feed the PCM into the write end of the pipe until done or finished.
        Thread {
            try {
                // use closes the write end after the last chunk or on early stop, which marks the
                // end of the audio. Write failures, such as those after finish closes the read
                // end, are swallowed.
                ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { out ->
                    var off = 0
                    while (off < pcm.size && !done.get()) {
                        // Writes in chunks of at most 8192 bytes so done is rechecked between
                        // writes.
                        val len = (pcm.size - off).coerceAtMost(8192)
                        out.write(pcm, off, len)
                        off += len
                    }
                }
            } catch (_: Throwable) {
            }
        }.start()

        // Forces completion 120 seconds after start. If finish already ran, done makes this a
        // no-op.
        main.postDelayed({
            finish(if (results.isNotEmpty()) null else "failed:timeout")
        }, 120_000)
    }

    /**
     * A growable sample buffer that doubles its capacity from RATE whenever it fills.
     */
    private class ShortArrayBuilder {
        private var data = ShortArray(RATE)
        private var size = 0
        fun add(v: Short) {
            if (size == data.size) data = data.copyOf(data.size * 2)
            data[size++] = v
        }

        /**
         * Returns only the filled prefix, so unused capacity is dropped.
         */
        fun toArray(): ShortArray = data.copyOf(size)
    }
}
