/*
 * Renders one lazy-list result row: it looks up the verdict at index i, shows it numbered from
 * one, then draws a divider. The row's click lambda is remembered so ResultRow receives the same
 * instance until its inputs change.
 */
package com.evvedex.pricechecker.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.VerdictItem

// Content of one itemsIndexed row: a numbered result row followed by an indented divider.
internal class ResultItemContent(
    private val items: List<VerdictItem>,
    private val product: ExtractedProduct,
    private val onOpen: (VerdictItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, otherwise this throws.
        val item = items[i]
        // Keyed on every captured value, so the lambda is rebuilt only when one of them changes.
        val rowAction = remember(item, i, product, onOpen) {
            { onOpen(item) }
        }
        // Displayed number is one-based, so index 0 shows as 1.
        ResultRow(i + 1, item, product, rowAction)
        HorizontalDivider(modifier = Modifier.padding(start = 44.dp))
    }
}
