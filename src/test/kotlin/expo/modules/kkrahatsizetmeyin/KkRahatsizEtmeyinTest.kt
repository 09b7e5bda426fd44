/*
 * Drives KkRahatsizEtmeyinModule through AppContext against Robolectric's NotificationManager
 * shadow. Policy access is granted or revoked to cover each path: no access, a change from ALL to
 * PRIORITY and back, a filter the user set, and access revoked while the module's mark is set.
 */
package expo.modules.kkrahatsizetmeyin

import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
import android.content.Intent
import android.provider.Settings
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KkRahatsizEtmeyinTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  private val expo = AppContext(app).apply { register(KkRahatsizEtmeyinModule()) }

  private fun cagir(islev: String) = expo.call("KkRahatsizEtmeyin", islev)

  /**
   * Toggles the shadow's notification policy access.
   */
  private fun izin(verildi: Boolean) = shadowOf(nm).setNotificationPolicyAccessGranted(verildi)

  @Test fun izinYokkenAcilmazIzinEkraniAcilir() {
    assertEquals(false, cagir("izinVar"))
    assertEquals(false, cagir("ac"))
    assertEquals(true, cagir("izinIste"))
    val niyet = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, niyet.action)
    // Started from the application context, the settings intent needs FLAG_ACTIVITY_NEW_TASK, as
    // Android requires outside an activity.
    assertTrue(niyet.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test fun normalModdanAcilirKapatVeKaldiysaKapatGeriGetirir() {
    izin(true)
    assertEquals(true, cagir("izinVar"))
    assertEquals(true, cagir("ac"))
    assertEquals(INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    assertEquals(true, cagir("kapat"))
    assertEquals(INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    // kapat cleared the mark, so only the following ac sets it again.
    assertEquals(false, cagir("kaldiysaKapat")) // isaret kalmadi
    cagir("ac")
    assertEquals(true, cagir("kaldiysaKapat"))
    assertEquals(INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
  }

  @Test fun kullanicininModunaDokunulmaz() {
    izin(true)
    nm.setInterruptionFilter(INTERRUPTION_FILTER_ALARMS)
    assertEquals(true, cagir("ac"))
    // kapat returns false here, so the user's ALARMS filter is not replaced by ALL.
    assertEquals(false, cagir("kapat"))
    assertEquals(INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
  }

  @Test fun izinGeriAlinincaIsaretSilinirFiltreKalir() {
    izin(true)
    cagir("ac")
    izin(false)
    // With access revoked, kapat still reports true and clears the mark but leaves PRIORITY, so
    // kaldiysaKapat has nothing left to undo.
    assertEquals(true, cagir("kapat"))
    assertEquals(INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    assertEquals(false, cagir("kaldiysaKapat"))
  }
}
