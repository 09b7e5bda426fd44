/*
 * Registers an Expo module named KkHuaweiIap with one function, mevcut, which answers an
 * availability check with a constant false.
 */
package expo.modules.kkhuaweiiap

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class KkHuaweiIapModule : Module() {
    override fun definition() =
        ModuleDefinition {
            Name("KkHuaweiIap")

            // Her zaman false döndürür.
            Function("mevcut") {
                false
            }
        }
}
