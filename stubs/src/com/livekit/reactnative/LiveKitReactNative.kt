// Stand-in for LiveKit React Native's LiveKitReactNative (the host's call audio can't run here):
// after setup, the recorded call audio that the host delivers goes to every registered sink.
package com.livekit.reactnative

import android.content.Context
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import livekit.org.webrtc.AudioTrackSink

object LiveKitReactNative {
  @Volatile private var dispatcher: AudioRecordSamplesDispatcher? = null

  @JvmStatic
  @Synchronized
  fun setup(context: Context) {
    if (dispatcher == null) dispatcher = AudioRecordSamplesDispatcher()
  }

  val audioRecordSamplesDispatcher: AudioRecordSamplesDispatcher
    get() = dispatcher ?: throw IllegalStateException("LiveKitReactNative.setup was not called")
}

class AudioRecordSamplesDispatcher {
  private val sinks = CopyOnWriteArraySet<AudioTrackSink>()

  fun registerSink(sink: AudioTrackSink) { sinks += sink }
  fun unregisterSink(sink: AudioTrackSink) { sinks -= sink }

  /** The host's recorder: one buffer of recorded call audio, handed to every sink. */
  fun onAudioRecordSamples(data: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int, timestampMs: Long) {
    for (s in sinks) s.onData(data, bitsPerSample, sampleRate, channels, frames, timestampMs)
  }
}
