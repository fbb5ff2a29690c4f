/*
 * Draws the banner row that shows the price comparison for the current product. The row always
 * starts with the app logo. After that, an integer state picks one of three layouts: a spinner
 * with a progress line, the best competing offer, or a no-match message. In the result layout, the
 * `isCheaper` check decides the label, the price colour and whether a savings badge appears.
 */
package com.evvedex.pricechecker.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvedex.pricechecker.R
import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.SearchVerdict

@Composable
internal fun ResultBannerStatus(state: Int, verdict: SearchVerdict?, product: ExtractedProduct?) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = null,
            modifier = Modifier.size(26.dp).clip(RoundedCornerShape(6.dp)),
        )
        // 0 is loading and 1 is a result. Any other value, negative included, falls through to the
        // no-match layout.
        when (state) {
            0 -> { // loading
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("価格を比較中…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            1 -> { // has a result
                // State 1 requires a non-null verdict with at least one item. A null verdict fails
                // at `!!`, and an empty item list makes `first()` throw.
                val best = verdict!!.items.first()
                // The product must also be non-null here. `cheaper` drives three things: the label
                // text, the price colour (`priceColor` versus `PcColors.reference`) and whether
                // `SavingsBadge` is shown.
                val cheaper = isCheaper(product!!, best)
                Text(
                    text = if (cheaper) "安値候補" else "参考",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                )
                Text(yen(best.effectivePrice),
                    color = if (cheaper) priceColor(best) else PcColors.reference,
                    fontWeight = FontWeight.Bold, fontSize = 17.sp, maxLines = 1)
                if (cheaper) SavingsBadge(product, best)
                Text(
                    best.shopName,
                    fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                ConfidenceBadge(best)
                // This filler weight soaks up the remaining width, which pushes the arrow icon to
                // the far end of the row.
                Spacer(Modifier.weight(1f))
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "一覧を開く", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> { // no match
                Icon(Icons.Default.Search, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("他サイトに候補は見つかりませんでした", fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}
