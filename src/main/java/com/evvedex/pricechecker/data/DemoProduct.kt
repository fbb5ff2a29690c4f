/*
 * Supplies one fixed sample product for demo mode, recognises demo products by their url prefix,
 * and narrows verdict items to a single shopping domain.
 */
package com.evvedex.pricechecker.data

import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.VerdictItem
import java.net.URI

/**
 * Fixed demo product, recognised by its [URL_PREFIX] url.
 */
object DemoProduct {
    const val NAME = "Nintendo Switch Proコントローラー"
    const val LIST_PRICE = 7678
    const val URL_PREFIX = "demo://"

    val product = ExtractedProduct(
        url = "${URL_PREFIX}sample",
        siteName = "demo",
        title = "任天堂 Nintendo Switch Proコントローラー",
        price = LIST_PRICE,
        point = 0,
        shipcost = 0,
        jan = "4902370535730",
        modelNumber = "HAC-A-FSSKA",
    )

    /**
     * Any product whose url starts with the prefix counts as a demo, not only the one built here.
     */
    fun isDemo(p: ExtractedProduct): Boolean = p.url.startsWith(URL_PREFIX)

    /** Keeps only items whose detail page host ends with rakuten.co.jp. */
    fun rakutenOnly(items: List<VerdictItem>): List<VerdictItem> {
        return items.filter { item ->
            runCatching {
                // An unparsable url throws inside runCatching and a url with no host yields null,
                // so either case drops just that item. Lowercasing first makes the host match
                // case-insensitive.
                URI(item.detailPageUrl).host?.lowercase()?.endsWith("rakuten.co.jp") == true
            }.getOrDefault(false)
        }
    }
}
