package expo.modules.kkgoruntudenetimi

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import io.livekit.reactnative.webrtc.videoEffects.ProcessorProvider
import io.livekit.reactnative.webrtc.videoEffects.VideoFrameProcessorFactoryInterface

/**
 * Tag string for this module; the other constants stay private to this file.
 */
private const val ETIKET = "KkGoruntuDenetimi"
private const val MODEL = "nsfw_mobilenet_v2_f16.tflite"
private const val BOYUT = 224

/**
 * The only constant here visible outside this file.
 */
const val ISLEMCI_ADI = "kk-denetim"

class KkGoruntuDenetimiModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("KkGoruntuDenetimi")

    Events("onSkor")

    // Modül oluşturulunca modeli hazırla ve kare işleyiciyi "kk-denetim" adıyla kaydet.
    OnCreate {
      appContext.reactContext?.let { Denetleyici.hazirla(it) }
      // Each factory call builds a new DenetimIslemcisi; all of them feed the same Denetleyici.
      ProcessorProvider.addProcessor(ISLEMCI_ADI, VideoFrameProcessorFactoryInterface { DenetimIslemcisi() })
    }

    // Örnekleme aralığını (sn) ayarlar, skor dinleyicisini takar (→ onSkor event)
    // ve modelin yüklü olup olmadığını döndürür.
    Function("baslat") { aralikSn: Double ->
      Denetleyici.aralikMs = (aralikSn * 1000).toLong().coerceAtLeast(1000L)
      Denetleyici.dinleyici = { skor -> sendEvent("onSkor", mapOf("skor" to skor)) }
      // Returns false if the model failed to load; then no scores are produced despite the
      // listener.
      Denetleyici.hazirMi()
    }

    // Skor akışını keser.
    Function("durdur") { Denetleyici.dinleyici = null }
  }
}
