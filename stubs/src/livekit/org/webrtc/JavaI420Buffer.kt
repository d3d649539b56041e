// Stand-in for WebRTC's JavaI420Buffer (served only with Android-only native code): I420 planes in
// one direct ByteBuffer, with retain/release counting.
package livekit.org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class JavaI420Buffer private constructor(
  override val width: Int,
  override val height: Int,
  private val y: ByteBuffer,
  override val strideY: Int,
  private val u: ByteBuffer,
  override val strideU: Int,
  private val v: ByteBuffer,
  override val strideV: Int,
) : VideoFrame.I420Buffer {
  private val refs = AtomicInteger(1)

  // Each call gets its own position, as WebRTC's slices do.
  override val dataY: ByteBuffer get() = y.slice()
  override val dataU: ByteBuffer get() = u.slice()
  override val dataV: ByteBuffer get() = v.slice()

  override fun toI420(): VideoFrame.I420Buffer { retain(); return this }

  override fun retain() {
    check(refs.getAndIncrement() > 0) { "retain after release" }
  }

  override fun release() {
    // Reaching zero frees nothing here, and the planes stay readable. WebRTC's buffer runs its
    // release callback at that point, which frees an allocated buffer's memory.
    check(refs.decrementAndGet() >= 0) { "released more often than retained" }
  }

  companion object {
    @JvmStatic
    fun allocate(width: Int, height: Int): JavaI420Buffer {
      val chromaW = (width + 1) / 2
      val chromaH = (height + 1) / 2
      val all = ByteBuffer.allocateDirect(width * height + 2 * chromaW * chromaH)
      fun plane(offset: Int, size: Int): ByteBuffer {
        all.limit(offset + size)
        all.position(offset)
        return all.slice().also { all.clear() }
      }
      return JavaI420Buffer(
        width, height,
        plane(0, width * height), width,
        plane(width * height, chromaW * chromaH), chromaW,
        plane(width * height + chromaW * chromaH, chromaW * chromaH), chromaW,
      )
    }
  }
}
