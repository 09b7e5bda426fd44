/*
 * Checks that the KkHuaweiIap module, registered in AppContext under Robolectric, answers mevcut
 * with false.
 */
package expo.modules.kkhuaweiiap

import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KkHuaweiIapTest {
  @Test fun mevcutDegil() {
    val expo = AppContext(RuntimeEnvironment.getApplication()).apply { register(KkHuaweiIapModule()) }
    assertEquals(false, expo.call("KkHuaweiIap", "mevcut"))
  }
}
