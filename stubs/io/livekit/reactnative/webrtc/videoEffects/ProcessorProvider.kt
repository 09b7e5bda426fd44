// Stand-in for LiveKit React Native WebRTC's video effects registry (no served package has this
// package name): frame processors are registered by name as factories, and the camera pipeline
// builds one by name when the app turns that effect on.
package io.livekit.reactnative.webrtc.videoEffects

import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoFrame

interface VideoFrameProcessor {
  /** Returns the frame to send on in place of [frame], or null to send [frame] unchanged. */
  fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper?): VideoFrame?
}

fun interface VideoFrameProcessorFactoryInterface {
  fun build(): VideoFrameProcessor
}

object ProcessorProvider {
  private val factories = java.util.concurrent.ConcurrentHashMap<String, VideoFrameProcessorFactoryInterface>()

  fun addProcessor(name: String, factory: VideoFrameProcessorFactoryInterface) {
    factories[name] = factory
  }

  fun getProcessor(name: String): VideoFrameProcessor? = factories[name]?.build()
}
