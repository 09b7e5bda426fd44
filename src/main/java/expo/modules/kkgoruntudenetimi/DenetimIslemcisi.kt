package expo.modules.kkgoruntudenetimi

import android.util.Log
import io.livekit.reactnative.webrtc.videoEffects.VideoFrameProcessor
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoFrame

/**
 * Kamera karelerini Denetleyici'ye ileten VideoFrameProcessor. Kareyi
 * değiştirmez; yalnızca denetim için gözlemler.
 */
class DenetimIslemcisi : VideoFrameProcessor {
  init {
    Log.i("KkGoruntuDenetimi", "kare işleyici bağlandı")
  }

  override fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper?): VideoFrame? {
    try {
      // Throttling happens inside kareGeldi, so most frames return from this call at once.
      Denetleyici.kareGeldi(frame)
    } catch (_: Throwable) {
      // denetim hatası kare akışını etkilemesin
    }
    return null // yeni kare üretilmez
  }
}
