/*
 * Draws the browser screen for whichever tab TabManager has selected. It stacks an address bar, a
 * load progress line, and either the start page of favorites or that tab's WebView, with a result
 * banner laid over the bottom. Every user action becomes a call on TabManager or FavoritesStore,
 * and the screen redraws from their observable state. Two local flags decide whether the result
 * bottom sheet and the tab switcher dialog are shown. The sheet can open from a banner tap or when
 * TabManager raises sheetRequest after a scan.
 */
package com.evvedex.pricechecker.ui

import android.widget.FrameLayout
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvedex.pricechecker.Analytics
import com.evvedex.pricechecker.browser.BrowserTab
import com.evvedex.pricechecker.browser.TabManager
import com.evvedex.pricechecker.data.FavoritesStore
import com.evvedex.pricechecker.data.UrlUtils

@Composable
fun BrowserScreen(
    tabs: TabManager,
    favorites: FavoritesStore,
    onOpenSettings: () -> Unit,
    onScanBarcode: () -> Unit,
) {
    // With no selected tab the composable returns early and draws nothing, so every later line can
    // assume a non-null tab.
    val tab = tabs.selected ?: return
    val context = LocalContext.current
    var showSheet by remember { mutableStateOf(false) }
    var showTabs by remember { mutableStateOf(false) }
    // Collecting the flow as state makes the screen recompose whenever favorites change, so the
    // start page and the favorite flag stay current.
    val sites by favorites.sites.collectAsState()

    // スキャン結果が出たらシートを自動表示。
    LaunchedEffect(tabs.sheetRequest) {
        // The effect restarts on each new sheetRequest value. The > 0 guard skips the initial 0,
        // so the sheet opens only after a real request, and it reopens even if the user closed it
        // before.
        if (tabs.sheetRequest > 0) showSheet = true
    }
    // Back is intercepted only off the start page, where it steps back in the tab's history. On
    // the start page the system back behavior applies.
    BackHandler(enabled = !tab.showingStart) { tabs.goBack(tab) }
    // The sites.isNotEmpty() check skips contains when there are no favorites at all. The !! is
    // covered by the tab.url != null test just before it.
    val isFavorite = !tab.showingStart && tab.url != null && sites.isNotEmpty() &&
        favorites.contains(tab.url!!)

    Column(modifier = Modifier.fillMaxSize()) {
        AddressBar(
            tab = tab,
            tabCount = tabs.tabs.size,
            onSubmit = { input ->
                UrlUtils.addressBarInput(input)?.let { tabs.load(tab, it) }
            },
            onShowTabs = { showTabs = true },
            onBack = { tabs.goBack(tab) },
            onForward = { tabs.goForward(tab) },
            onReload = { tabs.reload(tab) },
            onHome = { tabs.showStart(tab) },
            onNewTab = { tabs.newTab(null) },
            onOpenSettings = onOpenSettings,
            onScanBarcode = onScanBarcode,
            isFavorite = isFavorite,
            onToggleFavorite = {
                val url = tab.url
                if (!tab.showingStart && url != null) {
                    // The same control toggles both ways. An existing entry is removed by URL,
                    // otherwise the tab's current title and URL are added, and each branch shows a
                    // short toast.
                    if (favorites.contains(url)) {
                        favorites.removeByUrl(url)
                        android.widget.Toast.makeText(
                            context, "お気に入りから削除しました",
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        favorites.add(tab.title, url)
                        android.widget.Toast.makeText(
                            context, "お気に入りに追加しました",
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            },
        )

        // The bar shows only while a page is loading below 100. For example, a progress of 45
        // draws as 0.45 of the width.
        if (!tab.showingStart && tab.progress < 100) {
            LinearProgressIndicator(
                progress = { tab.progress / 100f },
                modifier = Modifier.fillMaxWidth().height(2.dp),
            )
        }

        // weight(1f) gives this box all the height left under the address bar and progress line.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (tab.showingStart) {
                StartPage(
                    favorites = sites,
                    actions = FavoriteActions(
                        rename = { site, name -> favorites.rename(site.id, name) },
                        remove = { site -> favorites.remove(site.id) },
                        move = { from, to -> favorites.move(from, to) },
                    ),
                    onOpenSite = { site ->
                        Analytics.startSiteOpen(UrlUtils.host(site.url))
                        tabs.load(tab, site.url)
                    },
                    onSample = {
                        Analytics.sampleOpen("start")
                        tabs.runDemo()
                    },
                    onScanBarcode = onScanBarcode,
                )
            } else {
                WebViewHost(tab)
            }
            // 画面下部の結果バナー（スタート画面上にもオーバーレイ表示）
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp)) {
                // The banner sits outside the if/else, so it also shows over the start page.
                // Tapping it opens the same sheet as a scan request.
                ResultBanner(tab) { showSheet = true }
            }
        }
    }

    // The sheet needs both the flag and a product on the tab. If the flag is set while product is
    // null, nothing is drawn yet.
    if (showSheet && tab.product != null) {
        // The sheet state is remembered inside the if, so a fresh state is created each time the
        // sheet enters composition.
        val sheetState = rememberModalBottomSheetState()
        ModalBottomSheet(onDismissRequest = { showSheet = false }, sheetState = sheetState) {
            ResultSheetContent(tab) { url ->
                showSheet = false
                // A link from the sheet closes the sheet first, then opens in a new tab, so the
                // current tab's page is kept.
                tabs.newTab(url) // 別タブで開く
            }
        }
    }

    if (showTabs) {
        TabSwitcherDialog(tabs) { showTabs = false }
    }
}

/**
 * 選択中タブの WebView を AndroidView で埋め込む。
 * タブ切り替え時は WebView を差し替え直すが、WebView 自体はタブが保持しているため
 * ページ状態・戻る履歴は保持される。
 */
@Composable
private fun WebViewHost(tab: BrowserTab) {
    // factory builds one empty FrameLayout. update runs on each recomposition and moves the
    // selected tab's WebView into it. If the tab has no WebView yet, update returns and the
    // container keeps whatever child it already had.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { FrameLayout(it) },
        update = { container ->
            val wv = tab.webView ?: return@AndroidView
            // 既に同じ WebView が埋まっているなら何もしない。
            if (container.getChildAt(0) === wv) return@AndroidView
            container.removeAllViews()
            // WebView が別コンテナに付いていたら外す。
            (wv.parent as? ViewGroup)?.removeView(wv)
            container.addView(
                wv,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
        },
    )
}

/**
 * Shows a formatted URL while idle and a separate edit buffer while focused, with the tab count
 * button and an overflow menu beside it.
 */
@Composable
private fun AddressBar(
    tab: BrowserTab,
    tabCount: Int,
    onSubmit: (String) -> Unit,
    onShowTabs: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
    onHome: () -> Unit,
    onNewTab: () -> Unit,
    onOpenSettings: () -> Unit,
    onScanBarcode: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    var focused by remember { mutableStateOf(false) }
    // field is the edit buffer. It is only shown while focused, and is refilled from the tab's URL
    // each time focus is gained.
    var field by remember { mutableStateOf(TextFieldValue("")) }
    var showMenu by remember { mutableStateOf(false) }
    // On the start page there is no URL to show, so both the idle text and the edit seed are
    // empty.
    val liveUrl = if (tab.showingStart) "" else tab.url ?: ""

    // タブ切り替え・ページ遷移でURLが変わったらフォーカスを外す（フィールドを表示用に戻す）。
    LaunchedEffect(tab.id, tab.url, tab.showingStart) {
        // Clearing focus makes any half-typed text drop away, and the field shows the new tab's
        // URL.
        if (focused) focusManager.clearFocus()
    }

    Surface(shadowElevation = 2.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, enabled = !tab.showingStart) { BackIcon() }

            // フォーカス中は編集中の値、それ以外は表示用に整形したURLを出す。
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Unfocused text is rebuilt from the URL on every recomposition, so page changes
                // show at once without touching field.
                val displayText = if (focused) field
                    else TextFieldValue(displayUrl(liveUrl))
                BasicTextField(
                    value = displayText,
                    onValueChange = { field = it },
                    singleLine = true,
                    textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(onGo = {
                        onSubmit(field.text)
                        focusManager.clearFocus()
                    }),
                    modifier = Modifier.fillMaxWidth().onFocusChanged { fs ->
                        // フォーカス取得時はURL全体を選択した状態で編集を始める。
                        if (fs.isFocused && !focused) {
                            field = TextFieldValue(liveUrl, selection = TextRange(0, liveUrl.length))
                        }
                        // focused is updated after the check above, so the check sees the state
                        // from before this focus event and the seed runs only once on gaining
                        // focus.
                        focused = fs.isFocused
                    },
                    decorationBox = { inner ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (focused) {
                                // While editing, a search glyph comes before the text. weight(1f)
                                // then gives the text the rest of the row, and unfocused the text
                                // fills the whole width.
                                Text("🔍", fontSize = 13.sp)
                                Spacer(Modifier.width(8.dp))
                            }
                            Box(if (focused) Modifier.weight(1f) else Modifier.fillMaxWidth()) { inner() }
                        }
                    },
                )
            }

            TabCountButton(tabCount, onShowTabs)
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { showMenu = true }) { MoreIcon() }
                // Each item closes the menu before running its action, so the menu is already gone
                // when the action starts navigation, opens a dialog or leaves the screen.
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(
                        text = { GoForwardMenuLabel() },
                        onClick = { showMenu = false; onForward() },
                    )
                    DropdownMenuItem(
                        text = { ReloadLabel() },
                        onClick = { showMenu = false; onReload() },
                    )
                    DropdownMenuItem(
                        text = { GoHomeMenuLabel() },
                        onClick = { showMenu = false; onHome() },
                    )
                    // Toggling a favorite needs a real page, so it is disabled on the start page.
                    // This matches the guard in BrowserScreen's onToggleFavorite.
                    DropdownMenuItem(
                        text = { FavoriteMenuLabel(isFavorite) },
                        enabled = !tab.showingStart,
                        onClick = { showMenu = false; onToggleFavorite() },
                    )
                    DropdownMenuItem(
                        text = { ScanBarcodeMenuLabel() },
                        onClick = { showMenu = false; onScanBarcode() },
                    )
                    DropdownMenuItem(
                        text = { NewTabMenuLabel() },
                        onClick = { showMenu = false; onNewTab() },
                    )
                    DropdownMenuItem(
                        text = { SettingsMenuLabel() },
                        onClick = { showMenu = false; onOpenSettings() },
                    )
                }
            }
        }
    }
}

private fun displayUrl(url: String): String =
    url.removePrefix("https://").removePrefix("http://").removePrefix("www.")

@Composable
private fun TabCountButton(count: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // A 22dp bordered surface sits centered in a 24dp box, which draws a square outline around
        // the tab count label.
        Box(
            modifier = Modifier.size(24.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(5.dp))
                .padding(0.dp),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier.size(22.dp),
                shape = RoundedCornerShape(5.dp),
                color = MaterialTheme.colorScheme.surface,
                border = androidx.compose.foundation.BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface),
            ) { TabCountLabel(count) }
        }
    }
}

@Composable
private fun TabSwitcherDialog(tabs: TabManager, onDismiss: () -> Unit) {
    // Confirming opens a blank tab and closes the dialog. Dismissing or Close only closes it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { TabSwitcherTitle() },
        confirmButton = {
            TextButton(onClick = { tabs.newTab(null); onDismiss() }) { NewTabLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { CloseLabel() }
        },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The LazyColumn draws from a plain list copy of the tabs, made when this block
                // runs.
                val list = tabs.tabs.toList()
                // Keying items by tab id lets rows keep their identity when tabs are closed or
                // reordered, instead of matching by position.
                items(list, key = { it.id }) { t ->
                    TabSwitcherItem(t, tabs, onDismiss)
                }
            }
        },
    )
}

@Composable
private fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
}

@Composable
private fun MoreIcon() {
    Icon(Icons.Default.MoreVert, contentDescription = "メニュー")
}

@Composable
private fun GoForwardMenuLabel() = Text("進む")

@Composable
private fun ReloadLabel() = Text("再読み込み")

@Composable
private fun GoHomeMenuLabel() = Text("スタートページ")

/** Says what the menu's favourite item does: add the page, or remove it when it is already there. */
@Composable
private fun FavoriteMenuLabel(isFavorite: Boolean) =
    Text(if (isFavorite) "お気に入りから削除" else "お気に入りに追加")

@Composable
private fun ScanBarcodeMenuLabel() = Text("バーコードで検索")

@Composable
private fun NewTabMenuLabel() = Text("新しいタブ")

@Composable
private fun SettingsMenuLabel() = Text("設定")

/** The number of tabs, centred in the tab button's square. */
@Composable
private fun TabCountLabel(count: Int) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("$count", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun TabSwitcherTitle() = Text("タブ")

@Composable
private fun NewTabLabel() = Text("新しいタブを開く")

@Composable
private fun CloseLabel() = Text("閉じる")

/**
 * One row of the tab switcher: the tab's title, the selected one marked. A tap selects the tab and
 * closes the dialog; the close control closes that tab.
 */
@Composable
private fun TabSwitcherItem(tab: BrowserTab, tabs: TabManager, onDismiss: () -> Unit) {
    val isSelected = tabs.selected?.id == tab.id
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(8.dp),
            )
            .clickable { tabs.select(tab); onDismiss() }
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            tab.displayTitle,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = { tabs.closeTab(tab) }) {
            Icon(Icons.Default.Close, contentDescription = "タブを閉じる")
        }
    }
}
