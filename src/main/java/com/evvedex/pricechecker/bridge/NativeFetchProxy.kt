/*
 * Runs web requests natively for the bridge: execute builds an OkHttp request from a
 * NativeFetchRequest over browser-like default headers, then returns status, filtered lowercased
 * headers, base64 body and final URL as JSON. One client serves every call, so cookies set by
 * responses persist in its in-memory jar for this instance's lifetime, and requests asking for
 * credentials also get WebView cookies merged in by a network interceptor.
 */
package com.evvedex.pricechecker.bridge

import android.util.Base64
import android.webkit.CookieManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Performs fetches natively on an OkHttp client with an in-memory cookie jar.
 * Body is base64 in and out so raw bytes are preserved.
 */
class NativeFetchProxy {
    /** Tag marking requests that asked for credentials:"include". */
    private class IncludeWebViewCookies

    /**
     * Cookies are grouped by the host that set them; a new cookie replaces a stored one with the
     * same name and path, so updates leave no duplicates.
     */
    private val memoryJar = object : CookieJar {
        private val store = mutableMapOf<String, MutableList<Cookie>>()

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val list = store.getOrPut(url.host) { mutableListOf() }
            for (cookie in cookies) {
                list.removeAll { it.name == cookie.name && it.path == cookie.path }
                list.add(cookie)
            }
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            // All hosts' lists are filtered with Cookie.matches, so a domain cookie reaches
            // sibling subdomains; expired cookies are skipped but never removed.
            return store.values.flatten().filter { it.expiresAt > now && it.matches(url) }
        }
    }

    /**
     * For requests tagged with [IncludeWebViewCookies], merges the WebView's
     * CookieManager cookies for the target URL into the Cookie header.
     */
    private val webViewCookieInterceptor = Interceptor { chain ->
        val request = chain.request()
        if (request.tag(IncludeWebViewCookies::class.java) == null) return@Interceptor chain.proceed(request)

        // Defensive catch: never fail the request over cookies.
        val webCookies = runCatching { CookieManager.getInstance().getCookie(request.url.toString()) }.getOrNull()
        if (webCookies.isNullOrBlank()) return@Interceptor chain.proceed(request)

        // As a network interceptor it already sees the Cookie header filled from the jar; WebView
        // values win on name clashes.
        val merged = mergeCookieHeaders(request.header("Cookie"), webCookies)
        chain.proceed(request.newBuilder().header("Cookie", merged).build())
    }

    /** The OkHttp client used for all fetches. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(memoryJar)
        .addNetworkInterceptor(webViewCookieInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /** Execute one fetch on the IO dispatcher. */
    suspend fun execute(req: NativeFetchRequest): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(req.url)
        // Defaults go first so same-named caller headers replace them; a caller Accept-Encoding is
        // dropped so OkHttp handles compression and decoding.
        for ((k, v) in DEFAULT_HEADERS) builder.header(k, v)
        req.headers?.forEach { (k, v) ->
            if (!k.equals("accept-encoding", ignoreCase = true)) builder.header(k, v)
        }
        if (req.credentials == "include") {
            builder.tag(IncludeWebViewCookies::class.java, IncludeWebViewCookies())
        }

        val method = (req.method ?: "GET").uppercase(Locale.ROOT)
        // A body that is not valid base64 becomes null instead of failing the call.
        val bodyBytes = req.body?.let { b64 ->
            try { Base64.decode(b64, Base64.DEFAULT) } catch (_: Throwable) { null }
        }
        // OkHttp rejects a body on GET or HEAD and requires one on methods such as POST, so those
        // get an empty body when none was decoded.
        if (method == "GET" || method == "HEAD") {
            builder.method(method, null)
        } else {
            builder.method(method, (bodyBytes ?: ByteArray(0)).toRequestBody())
        }

        val call = client.newCall(builder.build())
        // A missing, zero or negative timeout keeps the client's 30-second call timeout.
        req.timeoutMs?.takeIf { it > 0 }?.let { timeout ->
            call.timeout().timeout(timeout.toLong(), TimeUnit.MILLISECONDS)
        }
        // use closes the response even if reading fails; the whole body is buffered in memory.
        call.execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            val headersJson = JSONObject()
            // Only header values made of printable ASCII characters or tabs are
            // passed on; any other header is skipped.
            for (name in response.headers.names()) {
                // Repeated headers such as Set-Cookie are joined with commas into one value.
                val joined = response.headers.values(name).joinToString(", ")
                if (joined.all { ch -> ch.code in 0x20..0x7E || ch == '\t' }) {
                    headersJson.put(name.lowercase(Locale.ROOT), joined)
                }
            }
            // finalUrl is the last request's URL after any redirects were followed.
            JSONObject()
                .put("id", req.id)
                .put("status", response.code)
                .put("headers", headersJson)
                .put("bodyBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("finalUrl", response.request.url.toString())
        }
    }

    companion object {
        const val DESKTOP_UA =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

        val DEFAULT_HEADERS: LinkedHashMap<String, String> = linkedMapOf(
            "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
            "Accept-Language" to "ja-JP,ja;q=0.9",
            "Sec-Fetch-Dest" to "document",
            "Sec-Fetch-Mode" to "navigate",
            "Sec-Fetch-Site" to "none",
            "User-Agent" to DESKTOP_UA,
        )

        /**
         * Merge two `Cookie:` header values into one deduped header string.
         * Entries from [extra] replace same-named entries from [existing].
         */
        fun mergeCookieHeaders(existing: String?, extra: String): String {
            // Example: existing "a=1; b=2" and extra "b=3; c" give "a=1; b=3", since c has no '='
            // and b keeps its place but takes the later value.
            val merged = linkedMapOf<String, String>()
            fun addAll(pairs: String?) {
                pairs?.split(';')
                    ?.map { it.trim() }
                    ?.filter { it.contains('=') }
                    ?.forEach { merged[it.substringBefore('=').trim()] = it.substringAfter('=') }
            }
            addAll(existing)
            addAll(extra)
            return merged.entries.joinToString("; ") { "${it.key}=${it.value}" }
        }
    }
}
