/*
 * Draws the credit line shown at the end of the result list. The text is centred across the full
 * width and is small and muted.
 */
package com.evvedex.pricechecker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Last row of the result list: the Rakuten credit only. */
@Composable
internal fun LazyItemScope.RakutenCredit(onOpen: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        // Tapping the text passes a fixed address to the caller's `onOpen`. The caller decides how
        // the page is opened.
        Text(
            "Supported by Rakuten Developers",
            modifier = Modifier.clickable { onOpen("https://developers.rakuten.com/") },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}
