/*
 * Handles a tap on one competing result. It records an analytics event with the offer, its list
 * position and the product being viewed. Then it opens the offer's detail page through the
 * caller's callback.
 */
package com.evvedex.pricechecker.ui

import com.evvedex.pricechecker.Analytics
import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.VerdictItem

internal class ResultClickAction(
    private val item: VerdictItem,
    private val position: Int,
    private val product: ExtractedProduct,
    private val onOpen: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Logging runs before the URL check, so the click is recorded even when there is no page
        // to open.
        Analytics.resultClick(
            item.shopName, item.effectivePrice, position,
            targetUrl = item.detailPageUrl,
            sourceSite = product.siteName,
            sourceUrl = product.url,
            // the user's search term
            sourceQuery = product.query.orEmpty(),
            // the compared item's display name and price
            sourceTitle = product.displayName,
            sourcePrice = product.effectivePrice,
            clickedName = item.itemName,
            isIdMatch = item.isIdMatch,
            confTier = item.cmpConfTier,
            matchScore = 0.0,
        )
        // open the competitor's detail page when it has a URL
        if (item.detailPageUrl.isNotBlank()) onOpen(item.detailPageUrl)
    }
}
