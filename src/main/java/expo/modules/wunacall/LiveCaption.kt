package expo.modules.wunacall

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import com.livekit.reactnative.LiveKitReactNative
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import livekit.org.webrtc.AudioTrackSink

/**
 * On-device live captions for a call.
 *
 * Audio samples from LiveKit's `audioRecordSamplesDispatcher` are downmixed to
 * 16 kHz mono 16-bit PCM and written into a pipe that an on-device
 * `SpeechRecognizer` reads instead of the microphone (API 33+).
 *
 * Recognizer sessions end routinely; each one is restarted quietly. Too many
 * quick restarts in a row give up and report "failed".
 */
object LiveCaption {
    /**
     * Recognizer setup, teardown and restarts all go through this main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read on the realtime audio thread and the writer thread, written from the main thread.
     */
    @Volatile private var active = false
    @Volatile private var paused = false

    private var lang = "en-US"
    private var emit: ((String, Boolean) -> Unit)? = null
    private var onFail: ((String) -> Unit)? = null

    private var recognizer: SpeechRecognizer? = null
    private var writeEnd: ParcelFileDescriptor? = null
    private var readEnd: ParcelFileDescriptor? = null
    private var writer: Thread? = null

    // Sample rate the recognizer is told to expect; incoming audio is
    // downmixed to mono 16-bit at exactly this rate.
    private const val RATE = 16000
    // Bounded so a stalled writer cannot grow memory without limit.
    private val queue = LinkedBlockingQueue<ByteArray>(400)

    /// A session that started and then asked to restart quickly is wedged, not
    /// finished — count those, and give up rather than spin the battery flat.
    private var restarts = 0
    /// Id of the recognizer session currently allowed to restart; callbacks
    /// and delayed restarts from older sessions are ignored.
    private var session = 0
    /// When the current session started; the restart count resets once a
    /// session has run longer than five seconds.
    private var sessionStarted = 0L

    /// Quick restarts allowed before captions give up as failed. Recognized
    /// segment text resets the count.
    private const val MAX_RESTARTS = 30

    /// True when on-device recognition is available (API 33+).
    fun available(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= 33 && try {
            // Any throw here, not just a false result, counts as unavailable.
            SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
        } catch (_: Throwable) {
            false
        }

    /// Starts listening to the call's audio. `false` means nothing was
    /// started (no on-device recognition, no call audio path).
    fun start(
        ctx: Context,
        language: String,
        onText: (text: String, isFinal: Boolean) -> Unit,
        onError: (reason: String) -> Unit,
    ): Boolean {
        // Below 33 there is no on-device recognition; nothing is registered.
        if (Build.VERSION.SDK_INT < 33 || !available(ctx)) return false
        // Must run before the assignments below, because stop() nulls emit and onFail. Its posted
        // teardown runs before the listen posted below, since both use the same handler.
        stop()
        lang = language
        emit = onText
        this.onFail = onError
        active = true
        paused = false
        restarts = 0
        try {
            LiveKitReactNative.audioRecordSamplesDispatcher.registerSink(sink)
        } catch (t: Throwable) {
            // Registration failed: clear the flag so the sink ignores any audio.
            active = false
            Log.w("Wunachat", "live captions: no call audio", t)
            return false
        }
        // Re-checked on the main thread because stop() may run first. The application context
        // keeps the recognizer from holding an activity.
        main.post { if (active) listen(ctx.applicationContext) }
        return true
    }

    /// While paused the recognizer is fed silence instead of call audio.
    fun pause(on: Boolean) { paused = on }

    fun stop() {
        active = false
        try {
            LiveKitReactNative.audioRecordSamplesDispatcher.unregisterSink(sink)
        } catch (_: Throwable) {}
        // Only the pipe and recognizer teardown is deferred; `active` is already false, so the
        // sink and writer stop at once.
        main.post { teardown() }
        emit = null
        onFail = null
    }

    // MARK: - Audio intake (realtime thread)

    private val sink = AudioTrackSink { audioData, bitsPerSample, sampleRate, numberOfChannels, _, _ ->
        if (!active || bitsPerSample != 16 || sampleRate <= 0) return@AudioTrackSink
        try {
            // Downmix and resample in one pass: each output sample is the
            // average of all channels over the source frames it covers.
            val channels = numberOfChannels.coerceAtLeast(1)
            // duplicate() gives a separate position and byte order, so the caller's buffer is left
            // untouched.
            val pcm = audioData.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val frames = pcm.remaining() / channels
            // Example: 480 frames at 48000 Hz give 480 × 16000 / 48000 = 160 output frames. The
            // Long stops the product from overflowing.
            val outFrames = (frames.toLong() * RATE / sampleRate).toInt()
            if (outFrames <= 0) return@AudioTrackSink
            val out = ByteArray(outFrames * 2)
            // While paused the buffer stays all zeros: silence of the same length, so the
            // recognizer's timing is kept.
            if (!paused) for (i in 0 until outFrames) {
                // Average the source frames that fall within this output frame's span.
                val start = ((i.toLong() * sampleRate) / RATE).toInt().coerceAtMost(frames - 1)
                // When upsampling (for example from 8000 Hz), the span can be empty. Forcing at
                // least one frame repeats the sample and avoids dividing by zero.
                val end = (((i + 1).toLong() * sampleRate) / RATE).toInt().coerceIn(start + 1, frames)
                var sum = 0
                for (f in start until end) {
                    val base = f * channels
                    for (c in 0 until channels) sum += pcm.get(base + c)
                }
                val s = (sum / ((end - start) * channels)).coerceIn(-32768, 32767)
                // Little-endian: low byte first, to match ENCODING_PCM_16BIT.
                out[i * 2] = (s and 0xff).toByte()
                out[i * 2 + 1] = (s shr 8 and 0xff).toByte()
            }
            // offer() drops the frame when the 400-slot queue is full instead of blocking the
            // audio thread.
            queue.offer(out)
        } catch (_: Throwable) {
            // malformed buffer: drop it, the next one is fine
        }
    }

    /** Destroys the recognizer, stops the writer, closes the pipe and drops
     *  every pending frame.
     */
    private fun teardown() {
        // The order matters. Closing the pipe ends a write the writer may be blocked in, and
        // clearing the queue keeps stale audio out of the next session.
        runCatching { recognizer?.destroy() }
        recognizer = null
        writer?.interrupt()
        writer = null
        runCatching { writeEnd?.close() }
        runCatching { readEnd?.close() }
        writeEnd = null
        readEnd = null
        queue.clear()
    }

    // MARK: - Recognition

    private fun listen(ctx: Context) {
        if (!active || Build.VERSION.SDK_INT < 33) return
        startSession(ctx)
    }

    private fun startSession(ctx: Context) {
        // Releases the previous session's recognizer, writer and pipe before building new ones.
        teardown()
        val rec = try {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
        } catch (t: Throwable) {
            // The factory refused to build an on-device recognizer.
            val fail = onFail
            // Take onFail before stop(), which nulls it.
            stop()
            fail?.invoke("unsupported")
            return
        }
        val pipes = try {
            ParcelFileDescriptor.createPipe()
        } catch (t: Throwable) {
            try { rec.destroy() } catch (_: Throwable) {}
            val fail = onFail
            stop()
            fail?.invoke("failed")
            return
        }
        // New identity before the replacement can possibly call back.
        val sessionId = ++session
        sessionStarted = SystemClock.elapsedRealtime()
        recognizer = rec
        readEnd = pipes[0]
        writeEnd = pipes[1]

        // The stream owns the write end; closing it closes that descriptor.
        val out = ParcelFileDescriptor.AutoCloseOutputStream(pipes[1])
        writer = Thread {
            try {
                while (active && !Thread.currentThread().isInterrupted) {
                    // The timeout lets the loop re-check `active` and interruption at least every
                    // 500 ms.
                    val frame = queue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                    out.write(frame)
                }
            } catch (_: Throwable) {
                // the read end closed under us (session restart): not an error
            }
            try { out.close() } catch (_: Throwable) {}
        }.apply { start() }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // the call's audio replaces the microphone entirely
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipes[0])
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE)
            // Segmented mode reports through onSegmentResults and onEndOfSegmentedSession instead
            // of ending on the first silence.
            putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
        }
        rec.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(partial: Bundle?) {
                val text = partial.firstText()
                if (text.isNotEmpty()) emit?.invoke(text, false)
            }
            override fun onSegmentResults(results: Bundle) {
                val text = results.firstText()
                if (text.isNotEmpty()) emit?.invoke(text, true)
                // a segment came through: this is a working model, not a loop
                restarts = 0
            }
            override fun onResults(results: Bundle?) {
                val text = results.firstText()
                if (text.isNotEmpty()) emit?.invoke(text, true)
                // A final result ends this session; a fresh one is started to keep listening.
                restartSession(sessionId, ctx)
            }
            override fun onEndOfSegmentedSession() = restartSession(sessionId, ctx)

            override fun onError(error: Int) {
                when (error) {
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                        failSession(sessionId, "permission")
                    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
                        // Fetch the model for next time, keep this call quiet.
                        runCatching {
                            rec.triggerModelDownload(
                                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang),
                            )
                        }
                        failSession(sessionId, "language")
                    }
                    else -> restartSession(sessionId, ctx)
                }
            }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // A failed start is treated like any other ended session and counts toward the restart
        // limit.
        runCatching { rec.startListening(intent) }
            .onFailure { restartSession(sessionId, ctx) }
    }

    /**
     * Returns "" for a null bundle, no results, or a blank first result.
     */
    private fun Bundle?.firstText(): String =
        this?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()

    /// Stops captions and reports `reason`, but only for the current session.
    private fun failSession(sessionId: Int, reason: String) {
        // Errors from a session that has been replaced are ignored.
        if (sessionId != session) return
        val fail = onFail
        stop()
        fail?.invoke(reason)
    }

    private fun restartSession(sessionId: Int, ctx: Context) {
        if (!active) return
        if (sessionId != session) return
        // Consume this session's id so its late callbacks cannot restart again.
        session++
        if (SystemClock.elapsedRealtime() - sessionStarted > 5_000L) restarts = 0
        // The 31st quick restart in a row gives up.
        if (++restarts > MAX_RESTARTS) {
            val fail = onFail
            stop()
            fail?.invoke("failed")
            return
        }
        val next = session
        // The 400 ms wait spaces out restarts. It is skipped if another session replaced this one
        // in the meantime.
        main.postDelayed({ if (session == next) listen(ctx) }, 400)
    }
}
