// Stand-in for WebRTC's VideoFrame (served only with Android-only native code): a reference-counted
// buffer with its rotation and timestamp.
package livekit.org.webrtc

import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {

  interface Buffer {
    val width: Int
    val height: Int
    fun toI420(): I420Buffer?
    fun retain()
    fun release()
  }

  interface I420Buffer : Buffer {
    val dataY: ByteBuffer
    val dataU: ByteBuffer
    val dataV: ByteBuffer
    val strideY: Int
    val strideU: Int
    val strideV: Int
  }

  fun retain() = buffer.retain()
  fun release() = buffer.release()
}
