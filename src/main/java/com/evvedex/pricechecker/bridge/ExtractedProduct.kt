package com.evvedex.pricechecker.bridge

import kotlinx.serialization.Serializable

/**
 * 取得した商品情報。kotlinx.serialization の JSON としてやり取りできる `@Serializable` な data class。
 *
 * - 必須項目は `url` のみ。`siteName` / `title` は未指定なら空文字、`price` は 0。
 * - 補助項目 (query/point/shipcost/jan/modelNumber/imageUrl/gtin14/modelNoCore/asin) は null を許容。
 */
@Serializable
data class ExtractedProduct(
    val url: String,
    val siteName: String = "",
    val title: String = "",
    val query: String? = null,
    val price: Int = 0,
    val point: Int? = null,
    val shipcost: Int? = null,
    val jan: String? = null,
    val modelNumber: String? = null,
    val imageUrl: String? = null,
    val gtin14: String? = null,
    val modelNoCore: String? = null,
    val asin: String? = null,
) {
    /**
     * 実効価格 = price + shipcost - point。
     * shipcost / point が未設定なら 0 扱い。
     */
    val effectivePrice: Int get() = price + (shipcost ?: 0) - (point ?: 0)

    /** 表示名: query が空白でなければそれ、なければ商品名。 */
    val displayName: String get() = query?.takeIf { it.isNotBlank() } ?: title
}
