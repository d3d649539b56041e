// Stand-in for WebRTC's AudioTrackSink (served only with Android-only native code).
package livekit.org.webrtc

import java.nio.ByteBuffer

fun interface AudioTrackSink {
  fun onData(
    audioData: ByteBuffer,
    bitsPerSample: Int,
    sampleRate: Int,
    numberOfChannels: Int,
    numberOfFrames: Int,
    absoluteCaptureTimestampMs: Long,
  )
}
