/*
 * Renders one browser tab's price-comparison result in two forms: a compact banner that summarizes
 * the best candidate, and a sheet that lists up to 20 candidates. Both read tab.product,
 * tab.verdict and tab.searching, and both treat the first verdict item as the best candidate. They
 * share the same helpers. isCheaper decides whether the page price is beaten, and SavingsBadge
 * shows the difference. priceColor and ConfidenceBadge turn cmpConfTier and isIdMatch into colors
 * and labels. Each sheet row passes its detailPageUrl to onOpen.
 */
package com.evvedex.pricechecker.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.VerdictItem
import com.evvedex.pricechecker.browser.BrowserTab
import com.evvedex.pricechecker.data.DemoProduct

/**
 * 画面下部に出る結果バナー。候補があるときだけタップで結果シートを開ける。
 */
@Composable
fun ResultBanner(tab: BrowserTab, onClick: () -> Unit) {
    val product = tab.product
    val verdict = tab.verdict
    // 0: 比較中 / 1: 候補あり / 2: 候補なし / -1: 非表示
    val state = when {
        // Searching is checked first, so a tab that still holds an older product and verdict shows
        // progress rather than stale results while a new comparison runs.
        tab.searching -> 0
        // Candidates need both a product and a verdict with at least one item.
        product != null && verdict != null && verdict.items.isNotEmpty() -> 1
        // A missing product or verdict hides the banner. Reaching else therefore means both exist
        // but the item list is empty, which is the "nothing found" case (2).
        product == null || verdict == null -> -1
        else -> 2
    }

    // States 0, 1 and 2 are visible. The banner slides up from one full height of its own below
    // (initialOffsetY = it) while fading in, and it leaves by fading only.
    AnimatedVisibility(
        visible = state >= 0,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = fadeOut(),
    ) {
        // Only state 1 attaches clickable, so taps on the progress or "nothing found" banner do
        // nothing.
        Surface(
            modifier = Modifier
                .padding(horizontal = 10.dp)
                .fillMaxWidth()
                .then(if (state == 1) Modifier.clickable(onClick = onClick) else Modifier),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 6.dp,
            border = BorderStroke(0.5.dp, Color(0x22000000)),
        ) {
            ResultBannerStatus(state, verdict, product)
        }
    }
}

/**
 * タップ後のボトムシート本体（結果一覧）。サムネ・信頼度表示・他サイトで開く導線付き。
 */
@Composable
fun ResultSheetContent(tab: BrowserTab, onOpen: (url: String) -> Unit) {
    // Without an extracted product the sheet draws nothing at all, even if a verdict exists.
    val product = tab.product ?: return
    val verdict = tab.verdict

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
    ) {
        // 抽出した商品（サムネ + ページ名）は常時表示：比較結果が出る前から「今どの商品を見てるか」を示す。
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Thumbnail(url = product.imageUrl, sizeDp = 56.dp)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = product.displayName,
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The note is shown only when DemoProduct.isDemo reports this product.
                if (DemoProduct.isDemo(product)) {
                    Text(
                        text = "見本: メーカー希望小売価格 ${yen(DemoProduct.LIST_PRICE)} と、楽天市場の今の価格をくらべています",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                val best = verdict?.items?.firstOrNull()
                // Branch order matters. A best candidate is shown even while searching. "Nothing
                // found" needs a verdict with no items. If the verdict is null and no search is
                // running, nothing appears under the name.
                when {
                    best != null -> {
                        // When the candidate is not cheaper, the price is labeled as a reference
                        // and drawn in PcColors.reference, whatever its confidence tier.
                        val cheaper = isCheaper(product, best)
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = if (cheaper) "安値候補" else "参考価格",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = yen(best.effectivePrice),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (cheaper) priceColor(best) else PcColors.reference,
                            )
                            if (cheaper) SavingsBadge(product, best)
                            // The header always shows the best candidate's confidence badge,
                            // whether or not it is cheaper.
                            ConfidenceBadge(best)
                        }
                    }
                    tab.searching -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                        Text(text = "価格を比較中…", fontSize = 13.sp)
                    }
                    verdict != null -> Text(
                        text = "他サイトに候補は見つかりませんでした",
                        fontSize = 13.sp,
                    )
                }
            }
        }

        HorizontalDivider()

        // Only the first 20 items are listed. A null verdict gives an empty list, so only the
        // trailing spacer is drawn.
        val rows = (verdict?.items ?: emptyList()).take(20)
        // The list grows with its rows up to 560dp, then scrolls.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp),
        ) {
            // Ranks are 1-based. Each row's tap records the click, then sends that item's own
            // detailPageUrl to onOpen.
            val rowContent = ResultItemContent(rows, product) { item ->
                ResultClickAction(item, rows.indexOf(item) + 1, product, onOpen).invoke()
            }
            itemsIndexed(rows) { i, _ -> rowContent(this, i) }
            item { RakutenCredit(onOpen) }
            // The spacer leaves a little room below the last row.
            item {
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Draws one tappable candidate row with rank, thumbnail, shop and item names, price and savings. i
 * is the 1-based rank, so only rank 1 gets a confidence badge, matching the badge beside the best
 * price in the header.
 */
@Composable
internal fun ResultRow(i: Int, item: VerdictItem, product: ExtractedProduct, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed rank width keeps thumbnails and names aligned across rows, for example between
        // rank 1 and rank 20.
        Text(text = "$i", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(18.dp))
        Thumbnail(url = item.imageUrl, sizeDp = 44.dp)
        // The weighted name column takes the remaining width, so the price column and arrow stay
        // at the right edge. Both names are cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = item.shopName, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(text = item.itemName, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // 信頼度バッジは先頭行だけに付ける
            if (i == 1) {
                ConfidenceBadge(item)
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = yen(item.effectivePrice),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = priceColor(item),
            )
            // SavingsBadge draws nothing when the candidate is not cheaper, so no isCheaper check
            // is needed here.
            SavingsBadge(product, item)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.outline)
    }
}

/**
 * Draws a fixed-size rounded square on a surfaceVariant background. A null or blank url shows the
 * placeholder image icon, and the same icon appears when loading fails. ContentScale.Fit keeps the
 * whole image inside the square.
 */
@Composable
fun Thumbnail(url: String?, sizeDp: Dp) {
    Box(
        modifier = Modifier
            .size(sizeDp)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // isNullOrBlank treats null, empty and whitespace-only urls alike.
        if (!url.isNullOrBlank()) {
            SubcomposeAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.size(sizeDp),
                contentScale = ContentScale.Fit,
                error = { Icon(Icons.Default.Image, null, tint = MaterialTheme.colorScheme.outline) },
            )
        } else {
            Icon(Icons.Default.Image, null, tint = MaterialTheme.colorScheme.outline)
        }
    }
}

/** 候補の価格 vs ページ価格の差。安くなる場合だけ表示する。 */
@Composable
internal fun SavingsBadge(product: ExtractedProduct, item: VerdictItem) {
    // For example, a page price of 1980 and a candidate at 1680 give saved = 300, shown as "-"
    // followed by yen(300).
    val saved = product.effectivePrice - item.effectivePrice
    // A page price of zero or below counts as unknown. A saved value of zero or below means the
    // candidate is the same price or dearer. Either case draws nothing.
    if (product.effectivePrice <= 0 || saved <= 0) return
    SavingsPill(saved)
}

/** The saved amount as a "-" and yen(saved) in a round pill; the deals list draws it too. */
@Composable
internal fun SavingsPill(saved: Int) {
    Text(
        text = "-${yen(saved)}",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        color = PcColors.savings,
        modifier = Modifier
            .background(PcColors.savingsBg, CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        maxLines = 1,
    )
}

@Composable
internal fun ConfidenceBadge(item: VerdictItem) {
    // An ID match outranks any tier. Otherwise tier 3 or more is high confidence, tiers 1 to 2 are
    // candidates, and 0 or below is reference only. For example, tier 2 without an ID match gives
    // "候補" in gray. The pill background is the label color at 14% alpha.
    val (text, color) = when {
        item.isIdMatch -> "型番一致" to Color(0xFF16A34A)
        item.cmpConfTier >= 3 -> "高確度" to Color(0xFF2563EB)
        item.cmpConfTier >= 1 -> "候補" to Color(0xFF6B7280)
        else -> "参考" to Color(0xFFEA580C)
    }
    Text(
        text = text,
        fontSize = 10.sp,
        color = color,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), CircleShape)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        maxLines = 1,
    )
}

/** 信頼度ティアが 1 以上ならお得色、それ以外は参考色。 */
internal fun priceColor(item: VerdictItem): Color =
    if (item.cmpConfTier > 0) PcColors.deal else PcColors.reference

/** ページ価格が分かっていて、候補の方が安い場合に true。 */
internal fun isCheaper(product: ExtractedProduct, item: VerdictItem): Boolean =
    product.effectivePrice > 0 && item.effectivePrice < product.effectivePrice
