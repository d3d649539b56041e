// Stand-in for react-native-webrtc's video effects registry (the host's WebRTC module can't run
// here): factories by name, from which the host builds processors.
package com.oney.WebRTCModule.videoEffects

import java.util.concurrent.ConcurrentHashMap
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoFrame

interface VideoFrameProcessor {
  fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper?): VideoFrame
}

interface VideoFrameProcessorFactoryInterface {
  fun build(): VideoFrameProcessor
}

object ProcessorProvider {
  private val factories = ConcurrentHashMap<String, VideoFrameProcessorFactoryInterface>()

  @JvmStatic
  fun addProcessor(name: String, factory: VideoFrameProcessorFactoryInterface) { factories[name] = factory }

  /** What the host calls when a track asks for the effect by name. */
  @JvmStatic
  fun getProcessor(name: String): VideoFrameProcessor? = factories[name]?.build()
}
