/*
 * Runs the search engine: a script bundle from the assets (js/engine.js) in a WebView of its own
 * that is never shown, reached through the same bridge as the page agent. The bundle's messages
 * ({type, payload}) are served here: nativeFetch through NativeFetchProxy, storage through
 * StorageShim, log, and searchResult, which completes the waiting runSearch of that id.
 */
package com.evvedex.pricechecker.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns the engine's WebView. [runSearch] hands a product to the bundle and suspends until the
 * bundle posts its verdict; [cancelOngoingSearch] ends every waiting search.
 */
class EngineController(
    private val context: Context,
    private val fetch: NativeFetchProxy,
    private val storage: StorageShim,
) {
    private val scope = MainScope()
    private val main = Handler(Looper.getMainLooper())
    private val token = UUID.randomUUID().toString().replace("-", "")
    private val resolver = "__pcR_$token"
    private var webView: WebView? = null

    /** Completed once the bundle has been evaluated in the loaded page. */
    private val ready = CompletableDeferred<Unit>()

    /** Searches waiting for the bundle's verdict, by search id. */
    private val pending = mutableMapOf<String, CompletableDeferred<SearchVerdict>>()

    /** Creates the engine's WebView and runs the bundle in it; later calls do nothing. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun start() {
        if (webView != null) return
        val wv = WebView(context)
        webView = wv
        wv.settings.javaScriptEnabled = true
        wv.addJavascriptInterface(
            JsBridgeInterface(wv, token, resolver) { handler, _, json, reply ->
                // Bridge calls arrive off the main thread; the messages are served on it.
                if (handler == "pcBridge") main.post { onMessage(json, reply) } else reply.error("unknown handler")
            },
            JsBridgeInterface.INTERFACE_NAME,
        )
        val source = context.assets.open("js/engine.js").bufferedReader().use { it.readText() }
        val script = AndroidShim.wrapBundle(
            source,
            AndroidShim.webkitObjectExpr(JsBridgeInterface.INTERFACE_NAME, token, resolver, listOf("pcBridge")),
        )
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The interface is bound from this page on, so the bundle runs once it has loaded.
                if (ready.isCompleted) return
                view.evaluateJavascript(script, null)
                ready.complete(Unit)
            }
        }
        wv.loadDataWithBaseURL(ENGINE_ORIGIN, "<html><body></body></html>", "text/html", "utf-8", null)
    }

    /** Searches other shops for [product]; throws CancellationException when cancelled. */
    suspend fun runSearch(product: ExtractedProduct): SearchVerdict {
        start()
        ready.await()
        val id = UUID.randomUUID().toString()
        val result = CompletableDeferred<SearchVerdict>()
        pending[id] = result
        val productJson = bridgeJson.encodeToString(ExtractedProduct.serializer(), product)
        webView?.evaluateJavascript("window.pcEngine.search(${AndroidShim.jsString(id)}, $productJson);", null)
        try {
            return result.await()
        } finally {
            pending.remove(id)
        }
    }

    /** Ends every waiting search with a CancellationException and tells the bundle to drop it. */
    fun cancelOngoingSearch() {
        val ids = pending.keys.toList()
        for (id in ids) {
            pending.remove(id)?.cancel(CancellationException("search cancelled"))
            webView?.evaluateJavascript("window.pcEngine && window.pcEngine.cancel(${AndroidShim.jsString(id)});", null)
        }
    }

    private fun onMessage(json: String, reply: JsBridgeInterface.Reply) {
        val msg = runCatching { JSONObject(json) }.getOrNull() ?: run {
            reply.error("pcBridge: bad message"); return
        }
        val payload = msg.opt("payload")?.toString() ?: "null"
        when (msg.optString("type")) {
            "nativeFetch" -> scope.launch {
                try {
                    val req = bridgeJson.decodeFromString(NativeFetchRequest.serializer(), payload)
                    reply.ok(fetch.execute(req).toString())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    reply.error("fetch failed: $e")
                }
            }
            "storageGet" -> reply.ok(storage.get(payload))
            "storageSet" -> { storage.set(payload); reply.ok("true") }
            "storageRemove" -> { storage.remove(payload); reply.ok("true") }
            "log" -> { Log.i(TAG, payload); reply.ok("null") }
            "searchResult" -> {
                val result = msg.optJSONObject("payload")
                val waiting = pending.remove(result?.optString("id"))
                if (waiting != null) {
                    runCatching {
                        bridgeJson.decodeFromString(SearchVerdict.serializer(), result!!.opt("verdict").toString())
                    }.fold(waiting::complete, waiting::completeExceptionally)
                }
                reply.ok("true")
            }
            else -> reply.error("unsupported")
        }
    }

    companion object {
        private const val TAG = "PCEngine"
        private const val ENGINE_ORIGIN = "https://engine.pricechecker.invalid/"
    }
}
