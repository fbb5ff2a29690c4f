/*
 * Hands page messages to onMessage only when they carry the matching token, a handler and a call
 * id; the Reply given with each message sends its result or error back to the page on the main
 * thread, holding the WebView only weakly.
 */
package com.evvedex.pricechecker.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * Injected into the WebView as `__pcAndroidBridge`. Messages are only accepted
 * when they carry the bridge token.
 */
class JsBridgeInterface(
    webView: WebView,
    private val token: String,
    private val resolver: String,
    private val onMessage: (method: String, callId: String, requestJson: String, reply: Reply) -> Unit,
) {
    private val webViewRef = WeakReference(webView)
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun post(token: String?, handler: String?, callId: String?, json: String?) {
        // A wrong or null token, or a missing handler or call id, drops the message silently, with
        // no reply ever sent.
        if (token != this.token || handler == null || callId == null) return
        onMessage(handler, callId, json ?: "null", Reply(callId))
    }

    /** A pending native call's reply handle. */
    inner class Reply(private val callId: String) {
        fun ok(valueJson: String) = send(true, valueJson)
        fun error(message: String) = send(false, AndroidShim.jsString(message))

        private fun send(ok: Boolean, valueJson: String) {
            val js = AndroidShim.resolveCall(resolver, callId, ok, valueJson)
            // JavascriptInterface methods are called off the main thread, but evaluateJavascript
            // must run on it; if the WebView has been collected, the reply is dropped.
            main.post { webViewRef.get()?.evaluateJavascript(js, null) }
        }
    }

    companion object {
        const val INTERFACE_NAME = "__pcAndroidBridge"
    }
}
