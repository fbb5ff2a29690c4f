/*
 * Keeps the browser's tab list as Compose state and gives each tab a WebView only when it first
 * loads a URL. Each WebView is wired to a JavaScript bridge whose messages start product searches.
 * Tabs are saved to shared preferences through TabSessionCodec and restored without WebViews, so
 * the first select of a restored tab triggers its load. The page agent script is read from assets
 * on an IO thread and registered per WebView, either as a document-start script or by evaluating
 * it after each page finishes. Extraction, barcode and demo searches all capture the tab's
 * searchSeq first and write results only while it still matches.
 */
package com.evvedex.pricechecker.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.evvedex.pricechecker.Analytics
import com.evvedex.pricechecker.PriceCheckerApp
import com.evvedex.pricechecker.bridge.AndroidShim
import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.JsBridgeInterface
import com.evvedex.pricechecker.bridge.SearchVerdict
import com.evvedex.pricechecker.bridge.bridgeJson
import com.evvedex.pricechecker.data.DemoProduct
import com.evvedex.pricechecker.data.SavedSession
import com.evvedex.pricechecker.data.SavedTab
import com.evvedex.pricechecker.data.TabSessionCodec
import com.evvedex.pricechecker.data.UrlUtils
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The tab model + WebView lifecycle. Each tab gets its [WebView] lazily, on its first load.
 */
class TabManager(private val activity: Activity) {

    /**
     * The cast assumes the application class is PriceCheckerApp; the search engine, storage and
     * deal store all come from it.
     */
    private val app = activity.application as PriceCheckerApp
    /**
     * MainScope dispatches on the main thread, so tab state written after suspending engine calls
     * is updated on the UI thread; destroy cancels every search still running.
     */
    private val scope = MainScope()
    /**
     * A fresh dash-free random value per instance, baked into the page agent script and handed to
     * JsBridgeInterface, so both sides share the same token and resolver name.
     */
    private val token = UUID.randomUUID().toString().replace("-", "")
    private val resolver = "__pcR_$token"

    /**
     * Creation order matters: newTab evicts the first non-selected tab and closeTab selects the
     * tab before the closed one.
     */
    val tabs = mutableStateListOf<BrowserTab>()
    /**
     * -1 means nothing is selected yet; selected then falls back to the last tab.
     */
    var selectedId by mutableStateOf(-1L)
        private set

    /** Bumped whenever a new product lands, so the UI can auto-open the results sheet. */
    var sheetRequest by mutableIntStateOf(0)
        private set

    /**
     * If selectedId names no tab in the list, the last tab is returned; the result is null only
     * when the list is empty.
     */
    val selected: BrowserTab? get() = tabs.firstOrNull { it.id == selectedId } ?: tabs.lastOrNull()

    /** Cached page-agent script: asset read off the main thread, token/resolver substituted once.
     * The token is random per instance, so nothing persists cross-launch. */
    private var pageAgentScript: String? = null

    /** Whether the WebView supports document-start scripts; without them the agent is evaluated
     * after each page load instead. */
    private val documentStartSupported by lazy { WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) }

    /**
     * The cookie is seeded before any WebView exists; when restoreSession returns false because
     * nothing decodes, a single blank tab is created instead.
     */
    init {
        ensureJapaneseAmazon()
        if (!restoreSession()) newTab(null)
        // The selected restored tab was already loaded by select, so its WebView was created
        // before the script existed and only gets the agent through the loop below.
        scope.launch {
            // The file read runs on the IO dispatcher, but the assignment happens back on the main
            // thread where the scope runs.
            pageAgentScript = withContext(Dispatchers.IO) { buildPageAgentScript() }
            // Fallback for tabs created before the script was ready.
            tabs.forEach { it.webView?.let { wv -> registerAgent(wv) } }
        }
        // The engine starts after the tabs exist.
        app.engine.start()
    }

    /**
     * Reads the whole asset into memory; it is only called inside withContext(Dispatchers.IO).
     */
    private fun buildPageAgentScript(): String {
        val raw = activity.assets.open("js/pageAgent.js").bufferedReader().use { it.readText() }
        // The bridge name passed here must match the interface name registered in createWebView,
        // or the agent cannot reach native code.
        return AndroidShim.pageAgentScript(raw, JsBridgeInterface.INTERFACE_NAME, token, resolver)
    }

    fun newTab(url: String?): BrowserTab {
        // With MAX_TABS at 6, opening a seventh tab first closes the oldest tab that isn't
        // selected, so the count stays at six.
        if (tabs.size >= MAX_TABS) tabs.firstOrNull { it.id != selectedId }?.let { closeTab(it) }
        val tab = BrowserTab()
        tabs += tab
        selectedId = tab.id
        // A null url leaves the tab on the start page with no WebView created.
        url?.let { load(tab, it) }
        saveSession()
        return tab
    }

    fun select(tab: BrowserTab) {
        selectedId = tab.id
        // A restored tab stores its URL without a live WebView; load it on first selection.
        val pending = tab.pendingUrl
        // pendingUrl is cleared before loading so selecting the tab again never reloads it.
        if (pending != null) {
            tab.pendingUrl = null
            if (tab.webView == null) {
                // load forces showingStart to false, so the saved flag is restored; a tab restored
                // on the start page gets its page loaded behind it, ready for goForward.
                val showingStart = tab.showingStart
                load(tab, pending)
                tab.showingStart = showingStart
            }
        }
        saveSession()
    }

    /**
     * The preferences are fetched again on every access rather than held.
     */
    private val sessionPrefs get() = activity.getSharedPreferences("tabs", Activity.MODE_PRIVATE)

    fun saveSession() {
        // The live url is preferred, with pendingUrl as the fallback.
        val list = tabs.map { SavedTab(url = it.url ?: it.pendingUrl, title = it.title, showingStart = it.showingStart) }
        // indexOfFirst yields -1 when selectedId matches no tab; it is coerced to 0 so the saved
        // index always points at a tab of a non-empty list.
        val idx = tabs.indexOfFirst { it.id == selectedId }
        // apply() writes asynchronously, so saving on every navigation does not block the UI
        // thread.
        sessionPrefs.edit().putString("session", TabSessionCodec.encode(SavedSession(list, idx.coerceAtLeast(0)))).apply()
    }

    /** Restore the last session's tabs WITHOUT creating live WebViews; each loads lazily on
     * first selection. */
    private fun restoreSession(): Boolean {
        val session = TabSessionCodec.decode(sessionPrefs.getString("session", null)) ?: return false
        session.tabs.forEach { saved ->
            val tab = BrowserTab().apply {
                title = saved.title
                url = saved.url
                pendingUrl = saved.url
                // A tab with no saved URL is also put on the start page, since it has nothing to
                // load.
                showingStart = saved.showingStart || saved.url == null
            }
            tabs += tab
        }
        // select loads the chosen tab's pending URL and saves the session again.
        select(tabs[session.selected])
        return true
    }

    fun closeTab(tab: BrowserTab) {
        // The WebView is torn down before the tab leaves the list, so closing never leaves a
        // detached view alive.
        tab.webView?.let { destroyWebView(it) }
        tab.webView = null
        // The index is taken before removal so the neighbour can still be found afterwards.
        val idx = tabs.indexOf(tab)
        tabs.remove(tab)
        // Closing the only tab immediately replaces it with a blank tab, so the list is never left
        // empty.
        if (tabs.isEmpty()) {
            newTab(null)
        } else if (selectedId == tab.id) {
            // The tab before the closed one takes the selection: closing index 3 selects index 2,
            // and closing index 0 selects the new index 0.
            select(tabs[(idx - 1).coerceAtLeast(0)])
        }
        saveSession()
    }

    fun load(tab: BrowserTab, url: String) {
        // This is the only place a WebView is created, so every tab's view comes into being on its
        // first load.
        val wv = tab.webView ?: createWebView(tab).also { tab.webView = it }
        tab.clearVerdict()
        tab.showingStart = false
        tab.url = url
        // The title stays empty until onReceivedTitle reports the new page's title.
        tab.title = ""
        wv.loadUrl(url)
    }

    /**
     * The WebView and its history are kept, so goForward can return to the page without reloading
     * it.
     */
    fun showStart(tab: BrowserTab) {
        tab.clearVerdict()
        tab.showingStart = true
        saveSession()
    }

    /**
     * A false return tells the caller the back press was not consumed.
     */
    fun goBack(tab: BrowserTab): Boolean {
        val wv = tab.webView
        // From the start page, "back" is not handled here.
        if (tab.showingStart) return false
        if (wv != null && wv.canGoBack()) { wv.goBack(); return true }
        // With no WebView history left, back falls through to the start page instead of leaving
        // the tab.
        showStart(tab)
        return true
    }

    fun goForward(tab: BrowserTab) {
        val wv = tab.webView ?: return
        // Forward from the start page just reveals the page the WebView still holds; only
        // otherwise does it step through WebView history.
        if (tab.showingStart && tab.url != null) { tab.showingStart = false; return }
        if (wv.canGoForward()) wv.goForward()
    }

    fun reload(tab: BrowserTab) { tab.webView?.reload() }

    /**
     * The cookie flush writes cookies to persistent storage before the app may be killed.
     */
    fun onPause() { saveSession(); tabs.forEach { it.webView?.onPause() }; CookieManager.getInstance().flush() }
    fun onResume() { tabs.forEach { it.webView?.onResume() } }

    /** Tear down every WebView and cancel the scope. */
    fun destroy() {
        // Every WebView is destroyed before the scope is cancelled.
        tabs.forEach { it.webView?.let { wv -> destroyWebView(wv) }; it.webView = null }
        scope.cancel()
    }

    private fun destroyWebView(wv: WebView) {
        (wv.parent as? ViewGroup)?.removeView(wv)
        wv.stopLoading()
        wv.destroy()
    }

    /** Run the bundled sample product through the search engine and show the verdict. */
    fun runDemo() {
        // Run it inside the current tab (or a fresh one) so the verdict sheet can show.
        val tab = selected ?: newTab(null)
        tab.clearVerdict()
        // Results below apply only while tab.searchSeq still equals this value.
        val seq = tab.searchSeq
        tab.searching = true
        tab.product = DemoProduct.product
        // The sheet is requested right away, so it opens while searching is still true.
        sheetRequest++
        scope.launch {
            try {
                val verdict = app.engine.runSearch(DemoProduct.product)
                // Only the Rakuten items of the verdict are shown for the demo.
                if (tab.searchSeq == seq) {
                    val items = DemoProduct.rakutenOnly(verdict.items)
                    // The demo product takes the first kept item's image, or null when no items
                    // remain.
                    tab.product = DemoProduct.product.copy(imageUrl = items.firstOrNull()?.imageUrl)
                    tab.verdict = verdict.copy(items = items)
                    // With no items the price is 0, which lies outside 1 until 7678 and so reports
                    // no cheaper find.
                    val bestPrice = items.firstOrNull()?.effectivePrice ?: 0
                    // A known best price below 7678 counts as a cheaper find.
                    Analytics.demoResult(
                        items.size, bestPrice in 1 until DemoProduct.LIST_PRICE,
                    )
                    // Marks that the user has completed a first comparison.
                    activity.getSharedPreferences("activation", Activity.MODE_PRIVATE)
                        .edit().putBoolean("firstCompareDone", true).apply()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so scope.cancel ends the coroutine instead of it being
                // logged as a failure.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "demo search failed", e)
                // An empty SearchVerdict replaces the spinner with an empty result.
                if (tab.searchSeq == seq) tab.verdict = SearchVerdict()
                // -1 is the item count reported for a failed demo.
                Analytics.demoResult(-1, false)
            } finally {
                // A newer search on the same tab keeps its own searching flag.
                if (tab.searchSeq == seq) tab.searching = false
            }
        }
    }

    /**
     * Compare a scanned barcode. The digits become a product payload carrying the code in both
     * the jan and asin fields; codes with fewer than 8 digits are ignored.
     */
    fun searchByBarcode(code: String) {
        // Non-digits are dropped first, so "4901-2345 67" yields ten digits and is searched, while
        // "123-45" yields five and returns without touching the tab.
        val digits = code.filter(Char::isDigit)
        if (digits.length < 8) return
        // Synthetic URL: the product payload needs one.
        val product = ExtractedProduct(
            url = "barcode://$digits",
            siteName = "",
            title = digits,
            jan = digits,
            price = 0,
            asin = digits,
        )
        val tab = selected ?: newTab(null)
        tab.clearVerdict()
        val seq = tab.searchSeq
        tab.searching = true
        tab.product = product
        // The sheet opens at once, as in runDemo.
        sheetRequest++
        scope.launch {
            try {
                val verdict = app.engine.runSearch(product)
                Log.i(TAG, "barcode verdict items=${verdict.items.size}")
                // Stale results are dropped when another search on this tab has begun since.
                if (tab.searchSeq == seq) {
                    // Render exactly what the engine returned — nothing is added client-side.
                    tab.product = product.copy(
                        title = "JAN $digits",
                        jan = null,
                        imageUrl = verdict.items.firstOrNull()?.imageUrl,
                    )
                    tab.verdict = verdict
                    emitSearchAnalytics(product, verdict)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the exception's string is logged, not its stack trace.
                Log.w(TAG, "barcode search failed: $e")
                if (tab.searchSeq == seq) tab.verdict = SearchVerdict()
            } finally {
                if (tab.searchSeq == seq) tab.searching = false
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(tab: BrowserTab): WebView {
        // The WebView is bound to the activity context.
        val wv = WebView(activity)
        wv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = true
            // Compatibility mode lets some HTTP content load inside HTTPS pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Pop-up windows are refused: multiple windows are off and scripts cannot open windows
            // on their own.
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            // Strip the WebView markers ("; wv" and the "Version/x.y" token) so the UA reads
            // as plain Chrome mobile.
            userAgentString = userAgentString
                .replace("; wv)", ")")
                .replace(Regex("""Version/\d+\.\d+ """), "")
        }
        // Accept first- and third-party cookies so cross-domain logins work in this WebView.
        CookieManager.getInstance().apply { setAcceptCookie(true); setAcceptThirdPartyCookies(wv, true) }

        // Only the pcBridge handler is served, and its work is moved onto the UI thread with
        // runOnUiThread before tab state is touched; any other handler name gets an error reply.
        wv.addJavascriptInterface(
            JsBridgeInterface(wv, token, resolver) { handler, _, json, reply ->
                if (handler == "pcBridge") activity.runOnUiThread { onPageMessage(tab, json, reply) }
                else reply.error("unknown handler")
            },
            JsBridgeInterface.INTERFACE_NAME,
        )

        // When the script is not ready yet this returns early, and the launch in init registers
        // the WebView later.
        registerAgent(wv)

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Returning false lets the WebView load the URL itself.
                return when (uri.scheme?.lowercase()) {
                    // Web schemes stay inside the tab; anything else goes to handleExternal.
                    "http", "https", "about", "blob", "data" -> false
                    else -> handleExternal(view, uri)
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Reset the verdict ONLY on an actual navigation (new URL); onPageStarted can
                // fire again with the same url.
                if (url != tab.url) tab.clearVerdict()
                tab.url = url
                updateNav(tab, view)
            }

            override fun onPageFinished(view: WebView, url: String) {
                updateNav(tab, view)
                saveSession()
                // Without document-start support the agent is evaluated again after every finished
                // page, once the cached script exists.
                if (!documentStartSupported) pageAgentScript?.let { view.evaluateJavascript(it, null) }
            }

            // SPA / history updates change the URL without a full load; sync it + nav state.
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                // Only url and navigation state change here; the verdict is cleared by the agent's
                // pageChanged message.
                tab.url = url
                updateNav(tab, view)
            }

            // If the renderer dies, drop the dead WebView and reload the tab's last page on a
            // fresh one (or show the start page when there is none).
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // The URL is captured before teardown so the tab can reload it.
                val last = tab.url
                destroyWebView(view)
                // The identity check keeps a WebView that already replaced this one from being
                // cleared.
                if (tab.webView === view) tab.webView = null
                tab.clearVerdict()
                // load finds webView null and creates a fresh WebView for the last URL.
                if (last != null) activity.runOnUiThread { load(tab, last) } else tab.showingStart = true
                return true // handled: app keeps running
            }
        }
        wv.webChromeClient = object : WebChromeClient() {
            // Progress and title go straight into tab state for the UI to observe.
            override fun onProgressChanged(view: WebView, newProgress: Int) { tab.progress = newProgress }
            override fun onReceivedTitle(view: WebView, title: String?) { tab.title = title.orEmpty() }
        }
        return wv
    }

    // Registers the page agent once per WebView (marked via a view tag) as a document-start
    // script for all frames. Without document-start support, onPageFinished evaluates it instead.
    private fun registerAgent(wv: WebView) {
        // With no script yet, this returns and the launch in init registers the WebView later.
        val script = pageAgentScript ?: return
        // The view tag prevents registering the same document-start script twice on one WebView.
        if (wv.getTag(TAG_AGENT_KEY) == true) return
        // Without document-start support nothing is registered and the tag stays unset;
        // onPageFinished handles injection instead.
        if (documentStartSupported) {
            WebViewCompat.addDocumentStartJavaScript(wv, script, setOf("*"))
            wv.setTag(TAG_AGENT_KEY, true)
            // A page that already started missed the document-start injection; inject it now.
            if (wv.url != null) wv.evaluateJavascript(script, null)
        }
    }

    private fun updateNav(tab: BrowserTab, view: WebView) {
        tab.canGoBack = view.canGoBack()
        tab.canGoForward = view.canGoForward()
    }

    /**
     * Always returns true, so the WebView never tries to load a non-web scheme itself, whether or
     * not an app took it.
     */
    private fun handleExternal(view: WebView, uri: Uri): Boolean {
        try {
            if (uri.scheme.equals("intent", ignoreCase = true)) {
                val i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                i.addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing the component and selector leaves only action, data and category
                // matching, so a link cannot name a specific app component to launch.
                i.component = null
                i.selector = null
                try {
                    activity.startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    // When no app handles the intent, its browser_fallback_url extra, if present
                    // and a web URL (UrlUtils.isWebUrl), is loaded in the same WebView.
                    i.getStringExtra("browser_fallback_url")
                        ?.takeIf { UrlUtils.isWebUrl(it) }
                        ?.let { view.loadUrl(it) }
                }
            } else {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
            }
        } catch (e: Exception) {
            // No handler: log only the scheme (never the full URI, which can carry auth params)
            // and leave the page in place.
            Log.d(TAG, "external link not handled: ${uri.scheme}")
        }
        return true
    }

    private fun onPageMessage(tab: BrowserTab, json: String, reply: JsBridgeInterface.Reply) {
        // Malformed JSON gets an error reply and nothing else happens.
        val msg = runCatching { JSONObject(json) }.getOrNull() ?: run {
            reply.error("pcBridge: bad message"); return
        }
        // The payload is passed on as a JSON string; a missing payload becomes the literal "null".
        val payload = msg.opt("payload")?.toString() ?: "null"
        // A missing type yields an empty string and falls to the unsupported branch.
        when (msg.optString("type")) {
            "productExtracted" -> handleProductExtracted(tab, payload, reply)
            "log" -> reply.ok("null")
            "pageChanged" -> {
                // In-page navigation: cancel the now-stale search and clear the tab's verdict.
                app.engine.cancelOngoingSearch()
                // The cancel is engine-wide, not limited to this tab's search.
                tab.clearVerdict()
                reply.ok("true")
            }
            "storageGet" -> reply.ok(app.storage.get(payload))
            "storageSet" -> { app.storage.set(payload); reply.ok("true") }
            "storageRemove" -> { app.storage.remove(payload); reply.ok("true") }
            "nativeFetch" -> reply.error("nativeFetch is engine-only")
            else -> reply.error("unsupported")
        }
    }

    private fun handleProductExtracted(tab: BrowserTab, payload: String, reply: JsBridgeInterface.Reply) {
        // A payload that does not decode as ExtractedProduct gets an error reply and leaves the
        // tab untouched.
        val product = runCatching { bridgeJson.decodeFromString(ExtractedProduct.serializer(), payload) }
            .getOrElse { reply.error("bad product"); return }
        tab.clearVerdict()
        val seq = tab.searchSeq
        tab.searching = true
        tab.product = product
        Log.i(
            TAG,
            "extracted site=${product.siteName} price=${product.price} " +
                "jan=${product.jan ?: "-"} model=${product.modelNumber ?: "-"}",
        )
        // Unlike the barcode and demo paths, sheetRequest is not bumped here.
        scope.launch {
            try {
                val verdict = app.engine.runSearch(product)
                Log.i(TAG, "verdict items=${verdict.items.size} elapsed=${verdict.diagnostics?.elapsedMs}ms")
                // Deal recording, analytics and the activation flag run even when the tab has
                // moved on; only rendering is gated by seq.
                app.dealStore.recordIfCheaper(verdict, product)
                emitSearchAnalytics(product, verdict)
                // A real comparison completed.
                activity.getSharedPreferences("activation", Activity.MODE_PRIVATE)
                    .edit().putBoolean("firstCompareDone", true).apply()
                // Render the verdict ONLY if this search is still current.
                if (tab.searchSeq == seq) tab.verdict = verdict
                // The page's reply receives the full verdict, even when it is no longer rendered.
                reply.ok(bridgeJson.encodeToString(SearchVerdict.serializer(), verdict))
            } catch (e: CancellationException) {
                // Cancellation, such as from pageChanged, is answered to the page as an error
                // instead of being rethrown.
                reply.error("cancelled")
            } catch (e: Exception) {
                Log.w(TAG, "search failed: $e")
                reply.error("search failed: $e")
            } finally {
                // The flag is cleared only if no newer search has started on this tab.
                if (tab.searchSeq == seq) tab.searching = false
            }
        }
    }

    companion object {
        // Per-WebView "document-start agent already registered" marker key.
        private val TAG_AGENT_KEY = "pcAgent".hashCode()
        private const val MAX_TABS = 6
        private const val TAG = "PCTabs"

        /**
         * Seed Amazon Japan's language cookie (`lc-acbjp=ja_JP`) for the .amazon.co.jp domain.
         * Only writes when the cookie is absent.
         */
        fun ensureJapaneseAmazon() {
            // Lives in the companion so it runs without a TabManager instance.
            val cm = CookieManager.getInstance()
            val existing = cm.getCookie("https://www.amazon.co.jp/") ?: ""
            // A substring check on the cookie header; any existing value of this cookie is left
            // alone.
            if ("lc-acbjp=" !in existing) {
                cm.setCookie(
                    "https://www.amazon.co.jp/",
                    "lc-acbjp=ja_JP; Domain=.amazon.co.jp; Path=/; Max-Age=31536000; Secure",
                )
                // Flushed immediately so the seeded cookie reaches persistent storage.
                cm.flush()
            }
        }

        /**
         * Fire the analytics for a settled verdict, shared by the tab extraction and the
         * barcode search.
         *
         * price_found = a known page price AND a cheaper first item; resultsShown also fires
         * for a search with no items.
         */
        fun emitSearchAnalytics(product: ExtractedProduct, verdict: SearchVerdict) {
            val items = verdict.items
            Analytics.productView(
                product.siteName, product.effectivePrice, items.isNotEmpty(),
                product.title, product.jan, product.modelNumber, items.size,
            )
            val displayName = product.displayName
            val cheapest = items.firstOrNull()
            // A search with no items still reports resultsShown, with zeroed and empty shop
            // fields.
            if (cheapest == null) {
                Analytics.resultsShown(
                    0, "", 0, product.effectivePrice, false, false, 0.0,
                    displayName, "", "", "", 0, product.url,
                )
                return
            }
            // Saving against the page price; 0 = unknown price, which keeps price_found false.
            val saving = product.effectivePrice - cheapest.effectivePrice
            val found = product.effectivePrice > 0 && saving > 0
            if (found) {
                Analytics.priceFound(
                    cheapest.shopName, cheapest.effectivePrice,
                    product.effectivePrice, saving,
                )
            }
            // The second-best item's name and price fall back to "" and 0 when there is only one
            // item.
            Analytics.resultsShown(
                items.size, items.map { it.shopName }.distinct().joinToString(","),
                cheapest.effectivePrice, product.effectivePrice, found, cheapest.isIdMatch, 0.0,
                displayName, cheapest.itemName, cheapest.shopName,
                items.getOrNull(1)?.itemName ?: "",
                items.getOrNull(1)?.effectivePrice ?: 0, product.url,
            )
        }
    }
}
