/*
 * The first-run how-to, drawn over the whole app: browse a shop's product page and the banner shows
 * cheaper offers elsewhere, the sample search, the barcode search. The button closes it with the
 * result "done", the back key with "back".
 */
package com.evvedex.pricechecker.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvedex.pricechecker.R

/**
 * Reports how the screen was closed through a single callback: "done" from the button and "back"
 * from the back key.
 */
@Composable
fun OnboardingScreen(onClose: (result: String) -> Unit) {
    // While this screen is composed, the back key closes the how-to with "back" instead of
    // reaching the screens underneath.
    BackHandler { onClose("back") }
    // The full-size Surface in the background colour covers the whole app beneath it.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The app name comes from the string resources, so the heading follows the app's
            // label.
            Text(stringResource(R.string.app_name), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Step("1. お店の商品ページを見る", "ブラウズでお店の商品ページを開くと、ほかのお店の値段を調べて、安い候補を画面下のバナーに出します。")
            Step("2. 見本の商品でためす", "スタートページの「見本の商品でためす」で、くらべ方をすぐに試せます。")
            Step("3. バーコードで検索", "お店で見つけた商品のバーコードを読むと、ネットの値段をくらべます。")
            // "done" is the only result the button sends. The back handler above is the only
            // source of "back".
            Button(onClick = { onClose("done") }, modifier = Modifier.fillMaxWidth()) {
                Text("はじめる")
            }
        }
    }
}

/**
 * One numbered step: a bold title above a smaller explanation in the muted colour.
 */
@Composable
private fun Step(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(body, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
