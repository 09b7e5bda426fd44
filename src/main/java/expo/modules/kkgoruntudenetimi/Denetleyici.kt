package expo.modules.kkgoruntudenetimi

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import livekit.org.webrtc.VideoFrame
import org.tensorflow.lite.Interpreter

/**
 * Yerel kamera denetiminin çıkarım çekirdeği.
 *
 * DenetimIslemcisi her kamera karesini kareGeldi'ye iletir; en fazla her aralikMs'te
 * bir kare modele verilir ve elde edilen skor dinleyiciye iletilir.
 */
internal object Denetleyici {
  private const val MODEL_DOSYA = "nsfw_mobilenet_v2_f16.tflite"
  private const val BOYUT = 224                            // model girdisi 224×224
  private const val ETIKET_SAYISI = 5                      // 5 sınıf
  private const val TAG = "KkGoruntuDenetimi"

  private var yorumlayici: Interpreter? = null
  private val calisiyor = AtomicBoolean(false)
  private val is_ = Executors.newSingleThreadExecutor()
  /**
   * 4 bytes per float × 3 channels × 224 × 224 = 602,112 bytes; one buffer reused for every run.
   */
  private val girdi = ByteBuffer.allocateDirect(4 * 1 * 3 * BOYUT * BOYUT).order(ByteOrder.nativeOrder())
  private val cikti = arrayOf(FloatArray(ETIKET_SAYISI))
  @Volatile private var sonOrnek = 0L

  /** Örnekleme aralığı (ms) — varsayılan 3000 ms; baslat ile ayarlanır. */
  @Volatile var aralikMs: Long = 3000L
  /** Skor dinleyicisi; null değilken skor üretilir. */
  @Volatile var dinleyici: ((Double) -> Unit)? = null

  /** Modeli asset'ten yükler; hata olursa yalnızca uyarı yazar. */
  fun hazirla(ctx: Context) {
    if (yorumlayici != null) return
    try {
      val bytes = ctx.assets.open(MODEL_DOSYA).use { it.readBytes() }
      val tampon = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes)
      tampon.rewind()
      yorumlayici = Interpreter(tampon, Interpreter.Options().setNumThreads(2))
      Log.i(TAG, "model yüklendi (${bytes.size / 1024} KB)")
    } catch (t: Throwable) {
      Log.w(TAG, "model yüklenemedi: ${t.message}")
    }
  }

  fun hazirMi(): Boolean = yorumlayici != null

  /**
   * Her kare için çağrılır. Aralık dolmuşsa ve önceki çıkarım bitmişse kare
   * küçültülüp girdiye yazılır; çıkarım is_ iş parçacığında yapılır.
   */
  fun kareGeldi(kare: VideoFrame) {
    val simdi = System.currentTimeMillis()
    if (yorumlayici == null || dinleyici == null) return
    // Checked before the CAS so throttled frames never touch the busy flag.
    if (simdi - sonOrnek < aralikMs) return
    // Only one frame is in flight: girdi and cikti are shared, so refilling while the executor
    // reads would corrupt the input.
    if (!calisiyor.compareAndSet(false, true)) return
    // Set on acceptance, so even a failed conversion waits a full interval.
    sonOrnek = simdi

    // I420'ye çevir + girdi tamponunu doldur; ardından buffer bırakılır.
    val b = try { kare.buffer.toI420() } catch (_: Throwable) { calisiyor.set(false); return }
    // Every exit before execute clears calisiyor; otherwise no later frame would ever be sampled.
    if (b == null) { calisiyor.set(false); return }
    try {
      kucultVeDoldur(b, kare.rotation)
    } catch (_: Throwable) {
      calisiyor.set(false); return
    } finally {
      // The I420 buffer is released on every path, including failure.
      b.release()
    }

    is_.execute {
      try {
        girdi.rewind()
        yorumlayici?.run(girdi, cikti)
        val p = cikti[0]
        // skor = 1. ve 3. sınıf olasılıklarının toplamı
        val skor = (p[1] + p[3]).toDouble()
        Log.d(TAG, "skor=%.4f (nötr=%.3f)".format(skor, p[2]))
        dinleyici?.invoke(skor)
      } catch (t: Throwable) {
        Log.w(TAG, "çıkarım hatası: ${t.message}")
      } finally {
        calisiyor.set(false)
      }
    }
  }

  /**
   * I420 → 224×224 RGB (piksel başına R, G, B float, [0,1]), en yakın komşu
   * örnekleme + kare döndürmesinin düzeltilmesi.
   */
  private fun kucultVeDoldur(b: VideoFrame.I420Buffer, donus: Int) {
    val gw = b.width; val gh = b.height
    val sy = b.dataY; val su = b.dataU; val sv = b.dataV
    val rsy = b.strideY; val rsu = b.strideU; val rsv = b.strideV
    girdi.rewind()
    for (y in 0 until BOYUT) {
      for (x in 0 until BOYUT) {
        var px = (x + 0.5f) / BOYUT
        var py = (y + 0.5f) / BOYUT
        // saat yönünde dönüşü geri al: 90° → (u,v)=(v,1-u); 180 → (1-u,1-v); 270 → (1-v,u)
        when (donus) {
          // Example: output (0.1, 0.3) samples source (0.3, 0.9).
          90 -> { val nu = py; val nv = 1f - px; px = nu; py = nv }
          180 -> { px = 1f - px; py = 1f - py }
          270 -> { val nu = 1f - py; val nv = px; px = nu; py = nv }
        }
        val sx = (px * gw).toInt().coerceIn(0, gw - 1)
        val syi = (py * gh).toInt().coerceIn(0, gh - 1)
        val Y = (sy.get(syi * rsy + sx).toInt() and 0xFF) - 16
        // Chroma planes are half size in both axes, so each U/V sample covers a 2×2 luma block.
        val cx = sx / 2; val cyi = syi / 2
        val U = (su.get(cyi * rsu + cx).toInt() and 0xFF) - 128
        val V = (sv.get(cyi * rsv + cx).toInt() and 0xFF) - 128
        // BT.601 limited-range coefficients: luma offset by 16, chroma by 128.
        val r = 1.164f * Y + 1.596f * V
        val gg = 1.164f * Y - 0.392f * U - 0.813f * V
        val bl = 1.164f * Y + 2.017f * U
        girdi.putFloat((r / 255f).coerceIn(0f, 1f))
        girdi.putFloat((gg / 255f).coerceIn(0f, 1f))
        girdi.putFloat((bl / 255f).coerceIn(0f, 1f))
      }
    }
  }
}
