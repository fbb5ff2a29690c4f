/*
 * One serializable shop offer whose defaulted fields let partial data decode, with derived net
 * price and match flag.
 */
package com.evvedex.pricechecker.bridge

import kotlinx.serialization.Serializable

@Serializable
data class VerdictItem(
    val shopName: String = "",
    val itemName: String = "",
    val price: Int = 0,
    val point: Int? = null,
    val shipcost: Int? = null,
    val detailPageUrl: String = "",
    val imageUrl: String? = null,
    val cmpConfTier: Int = 0,
    val matchKindRaw: String? = null,
) {
    /**
     * Price 1000, shipcost 300, point 50 gives 1250; a null counts as zero.
     */
    val effectivePrice: Int get() = price + (shipcost ?: 0) - (point ?: 0)
    /**
     * Null or any other text is false.
     */
    val isIdMatch: Boolean get() = matchKindRaw == "idMatch"
}
