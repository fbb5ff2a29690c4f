/*
 * One fetch that the engine bundle asks the native side to run; NativeFetchProxy.execute reads it.
 * The body travels as base64 so raw bytes survive the bridge.
 */
package com.evvedex.pricechecker.bridge

import kotlinx.serialization.Serializable

@Serializable
data class NativeFetchRequest(
    val id: String = "",
    val url: String,
    val method: String? = null,
    val headers: Map<String, String>? = null,
    /** Request body as base64, or null for none. */
    val body: String? = null,
    /** "include" merges the WebView's cookies for the URL into the request. */
    val credentials: String? = null,
    val timeoutMs: Int? = null,
)
