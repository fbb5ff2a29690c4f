/*
 * Reduces product-page URLs to three short forms: a shop label, a compact display string and a
 * canonical source URL. Each is found by plain substring or regex matching on the raw text, with
 * no URL parsing.
 */
package com.evvedex.pricechecker

object AnalyticsUrls {

    fun siteCategory(url: String): String {
        if (url.isEmpty()) return "unknown"
        // The first needle found anywhere in the URL wins, so list order decides overlaps. Two
        // needles share one label, and a URL matching none gets "other".
        val domain = listOf(
            "rakuten.co.jp" to "rakuten",
            "amazon.co.jp" to "amazon",
            "yahoo.co.jp" to "yahoo",
            "paypayfleamarket" to "yahoo",
            "yodobashi.com" to "yodobashi",
            "edion.com" to "edion",
            "biccamera.com" to "biccamera",
            "kakaku.com" to "kakaku",
            "mercari.com" to "mercari",
            "qoo10.jp" to "qoo10"
        ).firstOrNull { (needle, _) -> url.contains(needle) }
        return domain?.second ?: "other"
    }

    fun compactUrl(url: String): String {
        if (url.isEmpty()) return ""
        val compact = Regex("^https?://(www\\.)?").replace(url, "")
        // Amazon ASIN / detail-page product id → stable, no query-string noise.
        val asinMatch = Regex(
            "amazon\\.co\\.jp/(?:[^/]+/)*(?:dp|gp/product)/([A-Z0-9]{10})",
            RegexOption.IGNORE_CASE
        ).find(compact)
        if (asinMatch != null) {
            // The match ignores case, and uppercasing makes "dp/b00abc1234" and "dp/B00ABC1234"
            // compact to the same key.
            val asin = asinMatch.groupValues[1].uppercase()
            return "amazon.co.jp/dp/$asin"
        }
        return compact.take(100)
    }

    fun canonicalSourceUrl(url: String): String {
        val noQuery = url.substringBefore('?')
        if (noQuery.contains("amazon.co.jp")) {
            // The query is cut first, so an id-like parameter can't match. This regex is
            // case-sensitive, unlike compactUrl's.
            val asinMatch = Regex("/(?:dp|gp/product)/([A-Z0-9]{10})").find(noQuery)
            if (asinMatch != null) {
                return "https://www.amazon.co.jp/dp/${asinMatch.groupValues[1]}"
            }
        }
        return noQuery.take(100)
    }
}
