/*
 * Declares a three-way result with the values Purchase, PendingUpdate and None.
 */
package dev.hyo.openiap.helpers

enum class PendingRequestMatch {
    Purchase,
    PendingUpdate,
    None,
}
