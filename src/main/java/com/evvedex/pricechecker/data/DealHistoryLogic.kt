/*
 * Decides whether a price-check verdict deserves a history entry and returns the updated list. It
 * does no I/O, so the caller must persist the result. An entry is made only when the top search
 * result is cheaper than the product page. It then replaces any earlier entry for the same
 * product.
 */
package com.evvedex.pricechecker.data

import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.SearchVerdict
import java.util.UUID

/**
 * より安い商品が見つかったときだけ記録する判定基準。
 * 保存期間による破棄はせず、件数の上限だけを設ける。
 */
object DealHistoryLogic {
    /**
     * Upper bound on stored records, with the oldest dropped first.
     */
    const val MAX_RECORDS = 300

    /**
     * 記録すべきなら新しいリストを返す。記録しないなら null。
     */
    fun recordIfCheaper(
        records: List<DealRecord>,
        verdict: SearchVerdict,
        page: ExtractedProduct,
        now: Long = System.currentTimeMillis(),
    ): List<DealRecord>? {
        // Only the first verdict item is compared, and an empty result list records nothing.
        val top = verdict.items.firstOrNull() ?: return null
        // Both sides use effective prices, and a page price of 0 or less counts as unknown. For
        // example, page 1000 and top 980 is recorded, while top 1000 returns null.
        val cEff = top.effectivePrice
        val productName = page.displayName

        // 現在ページより安い商品があるときだけ記録
        if (page.effectivePrice <= 0 || cEff >= page.effectivePrice) return null

        // 同一商品の判定（JAN → 商品URL → 商品名 の優先順）
        val existing = page.jan?.takeIf { it.isNotEmpty() }?.let { j ->
            records.firstOrNull { it.jan == j }
        } ?: page.url.takeIf { it.isNotEmpty() }?.let { u ->
            records.firstOrNull { it.sourceUrl == u }
        } ?: records.firstOrNull { it.productName == productName }

        // Reusing the matched id makes the new record replace the old one. Read state carries over
        // only when the old record was read and the new price is not lower. Existing 900 read, new
        // 950 stays read; new 850 becomes unread.
        val id = existing?.id ?: UUID.randomUUID().toString()
        // 既読の記録は、最安値が更新されない限り既読のまま維持される
        val record = DealRecord(
            id = id,
            productName = productName,
            jan = page.jan,
            sourceSiteName = page.siteName,
            sourceUrl = page.url,
            sourcePrice = page.effectivePrice,
            sourceImageUrl = page.imageUrl,
            cheapestSiteName = top.shopName,
            cheapestUrl = top.detailPageUrl,
            cheapestPrice = cEff,
            cmpConfTier = top.cmpConfTier,
            matchKind = top.matchKindRaw ?: "relevance",
            detectedAt = now,
            isRead = existing != null && cEff >= existing.cheapestPrice && existing.isRead,
        )
        // Dropping the old copy and putting the record first keeps the list newest first. The take
        // then cuts anything beyond MAX_RECORDS.
        val rest = records.filter { it.id != record.id }
        return (listOf(record) + rest).take(MAX_RECORDS)
    }
}
