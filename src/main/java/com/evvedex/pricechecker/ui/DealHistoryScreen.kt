/*
 * Shows the deal history, newest first: each record's product, its page price, the cheapest shop
 * and price, the saving and the date found, unread records marked. A tap opens the cheapest offer
 * through onOpenUrl and the delete control removes the record. Viewing the screen marks every
 * record read, which clears the badge on the Deals item; the marks stay for this visit.
 */
package com.evvedex.pricechecker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvedex.pricechecker.data.DealHistoryStore
import com.evvedex.pricechecker.data.DealRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the deal history and marks it read as it is viewed. The unread dots come from
 * unreadOnArrival, taken once when the screen first composes, so marking the records read does not
 * clear the dots while the screen stays open. A record added later while the screen is open is
 * marked read by the effect but never gets a dot, because it is not in that set.
 */
@Composable
fun DealHistoryScreen(dealStore: DealHistoryStore, onOpenUrl: (String) -> Unit) {
    // collectAsState recomposes the screen each time the store's StateFlow emits a new list.
    val records by dealStore.records.collectAsState()
    // The records unread on arrival keep their mark while the screen stays open.
    val unreadOnArrival = remember { records.filterNot { it.isRead }.map { it.id }.toSet() }
    // The effect is keyed on the list, so it runs again on every new list and marks newly arrived
    // records read as well.
    LaunchedEffect(records) { dealStore.markAllRead() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // The title bar; its shadow sets it off from the list below.
        Surface(shadowElevation = 2.dp) {
            Text(
                "安値履歴",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
        }
        // With no records, a hint takes the place of the list. It says that a record is kept here
        // when another shop is cheaper on a product page.
        if (records.isEmpty()) {
            Text(
                "まだ記録はありません。商品ページで他のお店の方が安いと、ここに残ります。",
                modifier = Modifier.padding(24.dp),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying rows by record id keeps each row's state with its own record when another
                // record is deleted above it.
                items(records, key = { it.id }) { record ->
                    DealRow(
                        record = record,
                        unread = record.id in unreadOnArrival,
                        onOpen = { onOpenUrl(record.cheapestUrl) },
                        onDelete = { dealStore.delete(record.id) },
                    )
                    // Each row, the last one included, is followed by a divider.
                    HorizontalDivider()
                }
            }
        }
    }
}

/** One record: product, both prices, the saving and the date; unread marked with a dot. */
@Composable
private fun DealRow(record: DealRecord, unread: Boolean, onOpen: () -> Unit, onDelete: () -> Unit) {
    // The whole row is the tap target that opens the cheapest offer. The delete button sits inside
    // it as a separate control.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onOpen)
            .padding(start = 16.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is always laid out so every title starts at the same x position. For a read
        // record it is painted in the surface colour, which is the row's own background, so it
        // cannot be seen.
        Text(
            "●",
            fontSize = 10.sp,
            color = if (unread) PcColors.deal else MaterialTheme.colorScheme.surface,
        )
        // weight(1f) gives the text column all the width the dot and the delete button leave, so
        // long names ellipsize instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(record.productName, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Reads as page shop and price, then an arrow, then cheapest shop and price. For
            // example, a page price of 8000 and a cheapest price of 6462 give "Example ¥8,000 →
            // デジタル館 ¥6,462".
            Text(
                "${record.sourceSiteName} ${yen(record.sourcePrice)} → ${record.cheapestSiteName} ${yen(record.cheapestPrice)}",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A saving of 1538 shows as "-¥1,538".
                SavingsPill(record.savings)
                // detectedAt is read as epoch milliseconds. It is formatted as year/month/day and
                // 24-hour hour:minute in the device's default time zone.
                Text(
                    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(Date(record.detectedAt)),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The content description 削除 is how the delete control is found in tests.
        IconButton(onClick = onDelete) {
            Icon(Icons.Outlined.Delete, contentDescription = "削除")
        }
    }
}
