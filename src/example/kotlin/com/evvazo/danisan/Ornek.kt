/*
 * Drives three Expo modules through AppContext and prints each step. It runs the Huawei check,
 * then the interruption filter module with policy access first refused and then granted on the
 * Robolectric shadow, and then KkGoruntuDenetimi, whose registered processor receives the images
 * named by the kareler property as I420 frames. The event listener releases the shared semaphore,
 * and the frame loop waits on it after each frame.
 */
package com.evvazo.danisan

import android.app.NotificationManager
import expo.modules.kkgoruntudenetimi.ISLEMCI_ADI
import expo.modules.kkgoruntudenetimi.KkGoruntuDenetimiModule
import expo.modules.kkhuaweiiap.KkHuaweiIapModule
import expo.modules.kkrahatsizetmeyin.KkRahatsizEtmeyinModule
import expo.modules.kotlin.AppContext
import io.livekit.reactnative.webrtc.videoEffects.ProcessorProvider
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Örnek: Expo'nun (uygulamanın JavaScript'i ile kameranın) yerine üç modülü kaydeder, işlevlerini
 * çağırır ve -Dkareler ile verilen resimleri "kk-denetim" işleyicisine kamera karesi olarak verir.
 * mvn -q test -Dtest=Ornek -Dkareler=a.png,b.png
 */
@RunWith(RobolectricTestRunner::class)
class Ornek {
  @Test fun calistir() {
    val app = RuntimeEnvironment.getApplication()
    val expo = AppContext(app)
    val skorGeldi = Semaphore(0)
    expo.eventListener = { modul, olay, govde -> println("olay $modul.$olay $govde"); skorGeldi.release() }
    listOf(KkHuaweiIapModule(), KkRahatsizEtmeyinModule(), KkGoruntuDenetimiModule()).forEach(expo::register)
    fun cagir(modul: String, islev: String, vararg args: Any?) =
      println("$modul.$islev(${args.joinToString()}) -> ${expo.call(modul, islev, *args)}")

    cagir("KkHuaweiIap", "mevcut")
    cagir("KkRahatsizEtmeyin", "izinVar")
    cagir("KkRahatsizEtmeyin", "ac")
    cagir("KkRahatsizEtmeyin", "izinIste")
    // Pops the intent izinIste started; Robolectric records it instead of opening Settings, and
    // this reads null if nothing was started.
    println("açılan ekran: ${shadowOf(app).nextStartedActivity}")
    val nm = app.getSystemService(NotificationManager::class.java)!!
    shadowOf(nm).setNotificationPolicyAccessGranted(true)
    println("kullanıcı Ayarlar'da Rahatsız Etmeyin erişimi verdi")
    cagir("KkRahatsizEtmeyin", "ac")
    println("kesinti filtresi: ${nm.currentInterruptionFilter}")
    cagir("KkRahatsizEtmeyin", "kapat")
    println("kesinti filtresi: ${nm.currentInterruptionFilter}")
    cagir("KkRahatsizEtmeyin", "kaldiysaKapat")

    cagir("KkGoruntuDenetimi", "baslat", 1.0)
    val islemci = ProcessorProvider.getProcessor(ISLEMCI_ADI)!!
    // An unset property gives an empty string, whose single empty piece the filter drops, so the
    // list comes out empty.
    val kareler = System.getProperty("kareler").orEmpty().split(',').filter { it.isNotBlank() }
    if (kareler.isEmpty()) println("-Dkareler ile resim verilmedi: kare beslenmiyor")
    kareler.forEachIndexed { i, yol ->
      if (i > 0) Thread.sleep(1000) // bir örnekleme aralığı
      println("kare $yol: process -> ${islemci.process(i420Kare(ImageIO.read(File(yol))), null)}")
      // Waits up to 2 seconds for a score event; a timeout is ignored and the loop goes on.
      skorGeldi.tryAcquire(2, TimeUnit.SECONDS)
    }
    cagir("KkGoruntuDenetimi", "durdur")
  }

  /** Kameranın işi: RGB resmi BT.601 (sınırlı aralık) I420 kareye çevirir, dönüş 0. */
  private fun i420Kare(resim: java.awt.image.BufferedImage): VideoFrame {
    val w = resim.width; val h = resim.height; val cw = (w + 1) / 2; val ch = (h + 1) / 2
    val y = ByteBuffer.allocateDirect(w * h)
    val u = ByteBuffer.allocateDirect(cw * ch)
    val v = ByteBuffer.allocateDirect(cw * ch)
    for (j in 0 until h) for (i in 0 until w) {
      val p = resim.getRGB(i, j)
      val r = p shr 16 and 0xFF; val g = p shr 8 and 0xFF; val b = p and 0xFF
      // White (255,255,255) gives 16 + 0.859 × 255 = 235 after truncation, and black gives 16;
      // toByte keeps the low 8 bits, so values above 127 still hold the right unsigned sample.
      // Absolute puts leave each position at 0, so no rewind is needed.
      y.put(j * w + i, (16 + 0.257 * r + 0.504 * g + 0.098 * b).toInt().toByte())
      // Chroma takes the top-left pixel of each 2x2 block, not an average; with odd sizes (w + 1)
      // / 2 gives the last column its own sample, e.g. w = 5 gives cw = 3.
      if (i % 2 == 0 && j % 2 == 0) {
        u.put(j / 2 * cw + i / 2, (128 - 0.148 * r - 0.291 * g + 0.439 * b).toInt().toByte())
        v.put(j / 2 * cw + i / 2, (128 + 0.439 * r - 0.368 * g - 0.071 * b).toInt().toByte())
      }
    }
    return VideoFrame(JavaI420Buffer.wrap(w, h, y, w, u, cw, v, cw, null), 0, System.nanoTime())
  }
}
