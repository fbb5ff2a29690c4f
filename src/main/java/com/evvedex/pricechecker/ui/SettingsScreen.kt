/*
 * Shows a scrollable settings page of section headings and rows, and guards two destructive clear
 * actions behind a confirmation dialog. confirmClear holds the pending action: null shows no
 * dialog, "history" empties the deal store, and any other value wipes WebView cookies, web storage
 * and the app cache directory. Help and links go out through onShowHelp and onOpen, so the caller
 * handles navigation.
 */
package com.evvedex.pricechecker.ui

import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvedex.pricechecker.BuildConfig
import com.evvedex.pricechecker.browser.TabManager
import com.evvedex.pricechecker.data.DealHistoryStore

@Composable
fun SettingsScreen(store: DealHistoryStore, onShowHelp: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered across recompositions only, so a configuration change drops any open dialog.
    var confirmClear by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()),
    ) {
        // statusBarsPadding sits on the Text, so the shadowed header background extends under the
        // status bar while the title stays below it.
        Surface(shadowElevation = 2.dp) {
            Text(
                "設定",
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(vertical = 14.dp),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
        }

        Section("使い方")
        Item("使い方を見る", onClick = onShowHelp)
        // With no onClick, the row is plain information and cannot be tapped.
        Item("ログインについて", "このアプリの中で一度ログインすると、次からもログインしたままになります(Chrome とは別です)。")

        Section("データ")
        Item("安値履歴を消す", onClick = { confirmClear = "history" })
        // Only "history" is compared later, so this value selects the site-data branch.
        Item("サイトのデータを消す", "ログイン状態・Cookie・キャッシュを消します", onClick = { confirmClear = "site" })

        Section("このアプリについて")
        Item("バージョン", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        Item("プライスチェッカーのサイト", onClick = { onOpen("https://deal-site.example/") })
        Item("Supported by Rakuten Developers", onClick = { onOpen("https://developers.rakuten.com/") })
    }

    confirmClear?.let { kind ->
        AlertDialog(
            onDismissRequest = { confirmClear = null },
            confirmButton = {
                TextButton(onClick = {
                    if (kind == "history") {
                        store.clear()
                    } else {
                        // Once the cookies are gone, restore the Amazon locale cookie
                        CookieManager.getInstance().removeAllCookies { TabManager.ensureJapaneseAmazon() }
                        // Cookie removal is asynchronous; its callback restores the locale cookie
                        // only after removal finishes, while storage and cache are cleared here
                        // without waiting for it.
                        WebStorage.getInstance().deleteAllData()
                        // Deletes the cache directory and everything inside it; the toast below
                        // appears whatever Boolean this returns.
                        context.cacheDir.deleteRecursively()
                    }
                    Toast.makeText(context, "消しました", Toast.LENGTH_SHORT).show()
                    confirmClear = null
                }) { Text("消す") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = null }) { Text("やめる") } },
            text = { Text(if (kind == "history") "安値履歴をすべて消しますか?" else "ログイン状態やCookieを含むサイトのデータを消しますか?") },
        )
    }
}

/**
 * Small, muted heading placed above a group of Item rows.
 */
@Composable
private fun Section(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 6.dp),
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * A row with a title, an optional subtitle and an optional click action, followed by a divider.
 */
@Composable
private fun Item(title: String, subtitle: String? = null, onClick: (() -> Unit)? = null) {
    // clickable comes before padding, so the whole padded row is the touch target; rows without
    // onClick get no click handling or ripple.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(title, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
        if (subtitle != null) Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Drawn after every row, including the last in a section.
    HorizontalDivider()
}
