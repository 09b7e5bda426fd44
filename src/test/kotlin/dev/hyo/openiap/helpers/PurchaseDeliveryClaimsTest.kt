/*
 * Pins down what PurchaseDeliveryClaims asserts about delivered purchases: when claim succeeds
 * once, how stable ids fall back when the token is blank, and how the oldest claims are dropped
 * once maximumSize is passed.
 */
package dev.hyo.openiap.helpers

import dev.hyo.openiap.IapPlatform
import dev.hyo.openiap.IapStore
import dev.hyo.openiap.PendingPurchaseUpdateAndroid
import dev.hyo.openiap.PurchaseAndroid
import dev.hyo.openiap.PurchaseState
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PurchaseDeliveryClaimsTest {
  /**
   * Builds a purchase that differs from the defaults only where a test says; pendingToken becomes
   * a pending update for the same product.
   */
  private fun purchase(
    token: String? = "tok",
    id: String = "id",
    state: PurchaseState = PurchaseState.Purchased,
    pendingToken: String? = null,
    date: Double = 1.0,
  ) = PurchaseAndroid(
    id = id,
    isAutoRenewing = false,
    pendingPurchaseUpdateAndroid = pendingToken?.let { PendingPurchaseUpdateAndroid(listOf("urun"), it) },
    platform = IapPlatform.Android,
    productId = "urun",
    purchaseState = state,
    purchaseToken = token,
    quantity = 1,
    store = IapStore.Google,
    transactionDate = date,
  )

  @Test fun claimedOncePerStateAndPendingUpdate() {
    val claims = PurchaseDeliveryClaims()
    assertFalse(claims.hasDelivered(purchase()))
    assertTrue(claims.claim(purchase(state = PurchaseState.Pending)))
    assertFalse(claims.claim(purchase(state = PurchaseState.Pending)))
    assertTrue(claims.claim(purchase()))
    assertTrue(claims.claim(purchase(pendingToken = "yeni")))
    assertFalse(claims.claim(purchase(pendingToken = "yeni")))
    assertTrue(claims.hasDelivered(purchase(state = PurchaseState.Unknown)))
    assertFalse(claims.hasDelivered(purchase(token = "baska")))
  }

  @Test fun oldestDroppedPastMaximumSize() {
    val claims = PurchaseDeliveryClaims(maximumSize = 2)
    listOf("a", "b", "c").forEach { assertTrue(claims.claim(purchase(token = it))) }
    // With room for two, claiming c dropped a while c is still held, so a can be claimed again.
    assertFalse(claims.hasDelivered(purchase(token = "a")))
    assertFalse(claims.claim(purchase(token = "c")))
    assertTrue(claims.claim(purchase(token = "a")))
  }

  @Test fun stableIdFallsBackToIdThenProductAndDate() {
    val claims = PurchaseDeliveryClaims()
    // A blank token counts as absent, so this claim is keyed by id x, and the null-token purchase
    // below with date 2.0 matches it.
    assertTrue(claims.claim(purchase(token = " ", id = "x")))
    assertFalse(claims.claim(purchase(token = null, id = "x", date = 2.0)))
    assertTrue(claims.claim(purchase(token = null, id = "")))
    // Blank token and blank id fall back to product and date, matching urun at 1.0 claimed above;
    // date 2.0 then gives a new key.
    assertFalse(claims.claim(purchase(token = "", id = " ")))
    assertTrue(claims.claim(purchase(token = null, id = "", date = 2.0)))
  }
}
