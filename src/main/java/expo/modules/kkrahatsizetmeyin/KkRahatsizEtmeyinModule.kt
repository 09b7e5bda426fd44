/*
 * Exposes Expo functions that let JavaScript check or request notification policy access and
 * switch Do Not Disturb to priority mode. Each function looks up the NotificationManager and
 * preferences from the React context on every call and returns false when the context is absent. A
 * stored biz_actik flag records that ac moved the filter from ALL to PRIORITY. Both kapat and
 * kaldiysaKapat restore ALL and clear that flag only when it is set, so a mode the user chose is
 * left alone.
 */
package expo.modules.kkrahatsizetmeyin

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class KkRahatsizEtmeyinModule : Module() {
    override fun definition() =
        ModuleDefinition {
            Name("KkRahatsizEtmeyin")

            // Rahatsiz Etmeyin izni verilmis mi (sistem ayari acilmis mi).
            Function("izinVar") {
                val mgr = nm ?: return@Function false
                mgr.isNotificationPolicyAccessGranted
            }

            // Sistem izin ekranini acar.
            Function("izinIste") {
                val c = ctx ?: return@Function false
                c.startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                true
            }

            // Ac: yalniz normal moddan oncelik moduna gecer ve bunu bizim yaptigimizi isaretler.
            Function("ac") {
                val mgr = nm ?: return@Function false
                if (!mgr.isNotificationPolicyAccessGranted) return@Function false
                // Only the ALL filter is changed. If priority, none or alarms-only is already
                // active, the flag stays unset and the function still returns true.
                if (mgr.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL) {
                    mgr.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                    tercih?.edit()?.putBoolean("biz_actik", true)?.apply()
                }
                true
            }

            // Kapat: yalniz BIZ actiysak eski hale dondur.
            Function("kapat") {
                eskiHaleDondur()
            }

            // Isaret kaldiysa eski hale dondurur.
            Function("kaldiysaKapat") {
                eskiHaleDondur()
            }
        }

    private val ctx get() = appContext.reactContext

    private val nm
        get() = ctx?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    private val tercih
        get() = ctx?.getSharedPreferences("kk_rahatsiz_etmeyin", Context.MODE_PRIVATE)

    private fun eskiHaleDondur(): Boolean {
        val mgr = nm ?: return false
        val t = tercih ?: return false
        if (!t.getBoolean("biz_actik", false)) return false // biz acmadiysak dokunma
        // The flag is cleared even when access was revoked and the filter stays as it is, so the
        // next call returns false.
        if (mgr.isNotificationPolicyAccessGranted) {
            mgr.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        }
        t.edit().putBoolean("biz_actik", false).apply()
        return true
    }
}
