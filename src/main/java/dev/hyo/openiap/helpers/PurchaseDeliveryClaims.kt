package dev.hyo.openiap.helpers

import dev.hyo.openiap.PendingPurchaseUpdateAndroid
import dev.hyo.openiap.Purchase
import dev.hyo.openiap.PurchaseAndroid
import dev.hyo.openiap.PurchaseState

/**
 * Ensures a purchase delivery key is claimed at most once during the current
 * process. At most [maximumSize] keys are kept; the oldest are dropped first.
 */
internal class PurchaseDeliveryClaims(
    private val maximumSize: Int = DEFAULT_MAXIMUM_SIZE,
) {
    private val lock = Any()
    /**
     * Insertion order makes first() the oldest key, so eviction drops oldest first.
     */
    private val keys = LinkedHashSet<Triple<String, PurchaseState, String?>>()

    fun claim(purchase: Purchase): Boolean = synchronized(lock) {
        // The pending-update token is part of the key, so a new state or update claims the same
        // purchase again.
        val key = Triple(
            stableId(purchase),
            purchase.purchaseState,
            (purchase as? PurchaseAndroid)?.pendingPurchaseUpdateAndroid?.purchaseToken,
        )
        if (!keys.add(key)) {
            return@synchronized false
        }
        while (keys.size > maximumSize) {
            keys.remove(keys.first())
        }
        true
    }

    /**
     * Reports whether a purchase with the same stable id was already claimed
     * during this process.
     */
    fun hasDelivered(purchase: Purchase): Boolean = synchronized(lock) {
        val stableId = stableId(purchase)
        keys.any { it.first == stableId }
    }

    /**
     * Falls back from a non-blank token to a non-blank id, then to productId:transactionDate.
     */
    private fun stableId(purchase: Purchase): String = purchase.purchaseToken
        ?.takeIf { it.isNotBlank() }
        ?: purchase.id.takeIf { it.isNotBlank() }
        ?: "${purchase.productId}:${purchase.transactionDate}"

    private companion object {
        const val DEFAULT_MAXIMUM_SIZE = 100
    }
}
