/*
 * Holds one detected deal, pairing a product's price on its source site with the cheapest price
 * found elsewhere, in a form kotlinx.serialization can encode.
 */
package com.evvedex.pricechecker.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each construction without an id or detectedAt gets a fresh random UUID and the current epoch
 * milliseconds.
 */
@Serializable
data class DealRecord(
    val id: String = UUID.randomUUID().toString(),
    val productName: String,
    val jan: String? = null,
    val sourceSiteName: String,
    val sourceUrl: String,
    val sourcePrice: Int,
    val sourceImageUrl: String? = null,
    val cheapestSiteName: String,
    val cheapestUrl: String,
    val cheapestPrice: Int,
    val cmpConfTier: Int = 0,
    val matchKind: String = "relevance",
    val detectedAt: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
) {
    /**
     * Computed on every read and not serialized, since it has no backing field; for example 1200 -
     * 980 gives 220, and it goes negative when cheapestPrice exceeds sourcePrice.
     */
    val savings: Int get() = sourcePrice - cheapestPrice
}
