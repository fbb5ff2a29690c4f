/*
 * Holds the state of one browser tab as Compose observable properties, so any UI that reads them
 * recomposes when they change. The WebView and pendingUrl fields are plain fields and are not
 * observed. Each tab takes a unique id from a counter shared by all tabs. clearVerdict empties the
 * price-check state and advances searchSeq.
 */
package com.evvedex.pricechecker.browser

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.SearchVerdict
import java.util.concurrent.atomic.AtomicLong

/**
 * ブラウザタブ1枚分のセッション状態
 */
class BrowserTab(val id: Long = nextId.incrementAndGet()) {
    /** このタブに割り当てられた WebView */
    var webView: WebView? = null

    /** WebView の用意より前に予約された最初のURL */
    var pendingUrl: String? = null

    var url by mutableStateOf<String?>(null)
    var title by mutableStateOf("")
    /**
     * Starts at 100, so a new tab shows as fully loaded rather than in progress.
     */
    var progress by mutableIntStateOf(100)
    var canGoBack by mutableStateOf(false)
    var canGoForward by mutableStateOf(false)

    /** まだ論理 URL を持たない開始画面を表示中かどうか。 */
    var showingStart by mutableStateOf(true)

    // 価格判定
    var searching by mutableStateOf(false)
    var product by mutableStateOf<ExtractedProduct?>(null)
    var verdict by mutableStateOf<SearchVerdict?>(null)

    /** 判定の世代番号。clearVerdict で加算される。 */
    var searchSeq: Long = 0L

    /** 判定状態をリセットし、世代番号を進める。 */
    fun clearVerdict() {
        searchSeq++
        searching = false
        product = null
        verdict = null
    }

    /**
     * The start screen label wins over everything. Otherwise a blank title falls back to the URL,
     * and a null URL gives an empty string.
     */
    val displayTitle: String
        get() = when {
            showingStart -> "スタート"
            title.isNotBlank() -> title
            else -> url.orEmpty()
        }

    companion object {
        /**
         * Starts at 0 and is read with incrementAndGet, so the first tab gets id 1. Being atomic,
         * it keeps ids unique when tabs are created from different threads.
         */
        private val nextId = AtomicLong(0)
    }
}
