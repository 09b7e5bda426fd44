/*
 * Drives KkGoruntuDenetimiModule through AppContext. Each test builds I420 frames, hands them to
 * the processor registered under ISLEMCI_ADI, and reads the score event the module sends. From
 * that score the RGB values of the first two pixels can be read back in the 0 to 1 range. Frames
 * closer together than one sampling interval are expected to be skipped, so skor sleeps before
 * each one.
 */
package expo.modules.kkgoruntudenetimi

import expo.modules.kotlin.AppContext
import io.livekit.reactnative.webrtc.videoEffects.ProcessorProvider
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Yorumlayıcı yerine geçen stand-in çıktıyı girdinin ilk değerleriyle doldurur:
 * p = [R0, G0, B0, R1, G1] (ilk iki piksel), yani skor = p[1] + p[3] = G0 + R1.
 */
@RunWith(RobolectricTestRunner::class)
class KkGoruntuDenetimiTest {
  private val skorlar = LinkedBlockingQueue<Double>()
  private val expo = AppContext(RuntimeEnvironment.getApplication())

  @Before fun baslat() {
    // A blocking queue lets skor wait for a score with a timeout; an event with no body fails at
    // !!.
    expo.eventListener = { _, _, govde -> skorlar.add(govde!!["skor"] as Double) }
    expo.register(KkGoruntuDenetimiModule())
    assertEquals(true, expo.call("KkGoruntuDenetimi", "baslat", 1.0))
  }

  @After fun durdur() {
    expo.call("KkGoruntuDenetimi", "durdur")
  }

  @Test fun kareSkorVerirAralikIcindekiKareAtlanir() {
    // İlk sütun beyaz, gerisi siyah: G0 = 1, R1 = 0.
    assertEquals(1.0, skor(kare(224, 224) { x, _ -> if (x == 0) 235 else 16 })!!, 0.01)
    // Sent at once after the scored frame, inside the interval, so no score may follow.
    ProcessorProvider.getProcessor(ISLEMCI_ADI)!!.process(kare(224, 224) { _, _ -> 235 }, null)
    assertNull(skorlar.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test fun i420RgbyeCevrilir() {
    assertEquals(2.0, skor(kare(8, 8) { _, _ -> 235 })!!, 0.01) // beyaz
    assertEquals(0.0, skor(kare(8, 8) { _, _ -> 16 })!!, 0.01) // siyah
    assertEquals(1.0, skor(kare(8, 8, u = 54, v = 34) { _, _ -> 145 })!!, 0.01) // yeşil: G = 1
    assertEquals(0.0, skor(kare(8, 8, u = 240, v = 110) { _, _ -> 41 })!!, 0.01) // mavi: R = G = 0
  }

  @Test fun donusGeriAlinir() {
    // Köşeler: sol üst 0, sağ üst 0.51, sol alt 1.02, sağ alt 2.0 (G + R).
    val koseler = { d: Int -> kare(8, 6, d) { x, y -> if (y < 3) (if (x < 4) 16 else 72) else (if (x < 4) 128 else 235) } }
    assertEquals(0.0, skor(koseler(0))!!, 0.01)
    assertEquals(1.02, skor(koseler(90))!!, 0.01)
    assertEquals(2.0, skor(koseler(180))!!, 0.01)
    assertEquals(0.51, skor(koseler(270))!!, 0.01)
  }

  @Test fun durdurSkorlariKeser() {
    expo.call("KkGoruntuDenetimi", "durdur")
    assertNull(skor(kare(8, 8) { _, _ -> 235 }))
  }

  @Test fun bozukKareSkorVermezSonrakiniEngellemez() {
    val gercek = kare(8, 8) { _, _ -> 235 }.buffer
    // Delegates to the real buffer but fails in toI420, here by throwing and in the next object by
    // returning null.
    val atan = object : VideoFrame.Buffer by gercek { override fun toI420() = throw IllegalStateException() }
    val bos = object : VideoFrame.Buffer by gercek { override fun toI420(): VideoFrame.I420Buffer? = null }
    assertNull(skor(VideoFrame(atan, 0, 0)))
    assertNull(skor(VideoFrame(bos, 0, 0)))
    assertEquals(2.0, skor(VideoFrame(gercek, 0, 0))!!, 0.01)
  }

  /** Bir aralık bekler, kareyi kayıtlı işleyiciye verir ve gelen skoru (ya da null) döndürür. */
  private fun skor(kare: VideoFrame): Double? {
    // Lets the interval since the previous frame pass, or this frame would be skipped.
    Thread.sleep(ARALIK)
    assertNull(ProcessorProvider.getProcessor(ISLEMCI_ADI)!!.process(kare, null))
    return skorlar.poll(700, TimeUnit.MILLISECONDS)
  }

  /** Y düzlemi [y] ile, U ve V sabit bir I420 karesi. */
  private fun kare(w: Int, h: Int, donus: Int = 0, u: Int = 128, v: Int = 128, y: (Int, Int) -> Int): VideoFrame {
    val cw = (w + 1) / 2; val ch = (h + 1) / 2
    val dy = ByteBuffer.allocateDirect(w * h)
    for (j in 0 until h) for (i in 0 until w) dy.put(y(i, j).toByte())
    val du = ByteBuffer.allocateDirect(cw * ch)
    val dv = ByteBuffer.allocateDirect(cw * ch)
    repeat(cw * ch) { du.put(u.toByte()); dv.put(v.toByte()) }
    // Relative puts moved each position to the end; rewinding makes the wrapped planes start at 0.
    dy.rewind(); du.rewind(); dv.rewind()
    return VideoFrame(JavaI420Buffer.wrap(w, h, dy, w, du, cw, dv, cw, null), donus, 0)
  }

  private companion object {
    /**
     * A little over the 1000 ms the example sleeps between frames.
     */
    const val ARALIK = 1100L
  }
}
