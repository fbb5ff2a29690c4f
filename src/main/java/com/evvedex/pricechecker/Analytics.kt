/*
 * Sends usage events to Google Analytics 4 through the Measurement Protocol. Public event methods
 * build flat parameter maps, trim long text and split titles into three code-point slices, then
 * hand the maps to send. send drops the call until init has stored preferences, or when running on
 * an emulator; otherwise it does the work on a background IO coroutine. Under the mutex,
 * buildEvents reads and updates the stored client and session state and puts first-open and
 * session-start events ahead of the requested event when they are due. post then writes the batch
 * as JSON in one POST request.
 */
package com.evvedex.pricechecker

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * GA4(Measurement Protocol)送信。
 */
object Analytics {

    private const val MEASUREMENT_ID = "G-XXXXXXXXXX"
    private const val API_SECRET = "YOUR_API_SECRET"

    private const val ENDPOINT = "https://www.google-analytics.com/mp/collect"

    /**
     * Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000. It sets both the session expiry
     * window and the minimum gap between throttled app_open events.
     */
    private const val SESSION_TTL_MS = 30 * 60 * 1000L
    private const val APP = "pricechecker"

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later sends still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // clientId / session の読み書きを逐次化する
    internal val lock = Mutex()
    /**
     * Stays null until init runs. send and appOpen return early while it is null, and buildEvents
     * and post rely on that check when they dereference it with !!.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Computed once from Build fields on first use; when it is true, send discards every event.
     */
    private val isEmulator by lazy {
        Build.HARDWARE.contains("ranchu") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.FINGERPRINT.startsWith("generic") ||
            Build.PRODUCT.contains("sdk")
    }

    fun init(context: Context) {
        // This private file holds the keys lastAppOpen, clientId, sessionId and sessionExpiry.
        prefs = context.getSharedPreferences("ga4", Context.MODE_PRIVATE)
    }

    private val version: String
        get() = "android-$APP-${BuildConfig.VERSION_NAME}"

    // MARK: - 共通イベント

    fun appOpen(source: String) {
        val p = prefs ?: return
        val now = System.currentTimeMillis()
        // Only the "launch" source is throttled. For example, a last open at 1,000,000 ms and now
        // at 2,000,000 ms gives a gap of 1,000,000, which is below 1,800,000, so nothing is stored
        // or sent. Other sources always send and reset the timestamp.
        if (source == "launch") {
            val last = p.getLong("lastAppOpen", 0L)
            if (now - last < SESSION_TTL_MS) return
        }
        // The timestamp is written before send, so it is updated even when send later drops the
        // event on an emulator.
        p.edit().putLong("lastAppOpen", now).apply()
        send("app_open", mapOf("source" to source))
    }
    fun shareOpen(host: String) = send("share_open", mapOf("host" to host))
    fun onboardingClosed(result: String) = send("onboarding", mapOf("result" to result))
    fun sampleOpen(from: String) = send("sample_open", mapOf("from" to from))

    fun demoResult(count: Int, cheaper: Boolean) =
        send("demo_result", mapOf("result_count" to count, "cheaper" to if (cheaper) 1 else 0))

    fun startSiteOpen(host: String) = send("start_site_open", mapOf("host" to host))

    fun productView(
        siteName: String,
        price: Int,
        hasResults: Boolean,
        title: String,
        jan: String?,
        modelNo: String?,
        resultCount: Int,
    ) {
        // The map holds only non-null values, so missing identifiers become empty strings.
        // product_genre is always sent empty.
        val params = mutableMapOf<String, Any>(
            "site_name" to siteName,
            "price" to price,
            "has_results" to hasResults,
            "jan" to (jan ?: ""),
            "model_no" to (modelNo ?: ""),
            "product_genre" to "",
            "result_count" to resultCount,
        )
        params.putAll(splitTitle(title))
        send("product_view", params)
    }

    fun priceFound(siteName: String, price: Int, originalPrice: Int, diffPrice: Int) =
        send("price_found", mapOf(
            "site_name" to siteName,
            "price" to price,
            "original_price" to originalPrice,
            "diff_price" to diffPrice,
        ))

    fun resultsShown(
        shownCount: Int, sitesShown: String, minPrice: Int, sourcePrice: Int,
        foundLower: Boolean, topIdMatch: Boolean, topMatchScore: Double,
        sourceTitle: String,
        top1Name: String, top1Site: String,
        top2Name: String, top2Price: Int,
        sourceUrl: String,
    ) {
        // take counts UTF-16 chars, so these cuts can differ from splitTitle, which counts code
        // points.
        val params = mutableMapOf<String, Any>(
            "shown_count" to shownCount,
            "sites_shown" to sitesShown.take(100),
            "min_price" to minPrice,
            "source_price" to sourcePrice,
            "query_type" to "full",
            "match_score" to topMatchScore,
            "found_lower" to foundLower,
            "product_genre" to "",
            "top_id_match" to if (topIdMatch) 1 else 0,
            "top_id_collision" to 0,
            "top1_name" to top1Name.take(100),
            "top1_site" to top1Site.take(50),
            "top2_name" to top2Name.take(100),
            "top2_price" to top2Price,
            "source_url" to AnalyticsUrls.canonicalSourceUrl(sourceUrl),
        )
        params.putAll(splitTitle(sourceTitle))
        send("results_shown", params)
    }

    fun resultClick(
        siteName: String, price: Int, position: Int, targetUrl: String,
        sourceSite: String, sourceUrl: String, sourceQuery: String,
        sourceTitle: String, sourcePrice: Int,
        clickedName: String, isIdMatch: Boolean,
        confTier: Int, matchScore: Double,
    ) {
        // The category decides value: it is 1 only when the category is "rakuten", otherwise 0.
        val cat = AnalyticsUrls.siteCategory(targetUrl)
        // clicked_lower is 1 only when a positive clicked price is below the source price. For
        // example, price 900 with sourcePrice 1000 gives 1, while price 0 always gives 0.
        val params = mutableMapOf<String, Any>(
            "site_name" to siteName.ifEmpty { "unknown" },
            "site_category" to cat,
            "target_url" to AnalyticsUrls.compactUrl(targetUrl),
            "price" to price,
            "position" to position,
            "value" to if (cat == "rakuten") 1 else 0,
            "currency" to "JPY",
            "source_site" to sourceSite,
            "source_url" to AnalyticsUrls.compactUrl(sourceUrl),
            "source_query" to sourceQuery.take(100),
            "clicked_name" to clickedName.take(100),
            "clicked_lower" to if (price > 0 && sourcePrice > price) 1 else 0,
            "source_price" to sourcePrice,
            "match_score" to matchScore,
            "product_genre" to "",
            "is_id_match" to if (isIdMatch) 1 else 0,
            "is_quasi_id" to 0,
            "er_score" to -1,
            "conf_tier" to confTier,
        )
        params.putAll(splitTitle(sourceTitle))
        send("result_click", params)
    }

    // MARK: - フラットスキーマヘルパー

    /**
     * 商品名をUnicodeコードポイント単位で100文字ずつ3つに分割する。
     */
    private fun splitTitle(title: String): Map<String, Any> {
        // Splitting by code points keeps surrogate pairs whole across slices. Text beyond 300 code
        // points is dropped.
        val codePoints = title.codePoints().toArray()
        return mapOf(
            "title_1" to splitTitleSlice(codePoints, 0, 100),
            "title_2" to splitTitleSlice(codePoints, 100, 200),
            "title_3" to splitTitleSlice(codePoints, 200, 300),
        )
    }

    private fun splitTitleSlice(codePoints: IntArray, from: Int, to: Int): String {
        // For example, a 150-code-point title gives slice 0–100 all 100, slice 100–200 gets len =
        // 150 − 100 = 50, and slice 200–300 returns "" here.
        if (from >= codePoints.size) return ""
        val len = minOf(to, codePoints.size) - from
        return String(codePoints, from, len)
    }

    // MARK: - 送信

    private fun send(name: String, params: Map<String, Any> = emptyMap()) {
        if (prefs == null) return
        if (isEmulator) return
        // runCatching swallows every exception from building or posting, so a failed event is lost
        // and never retried.
        scope.launch {
            // 失敗しても黙って続行
            runCatching {
                // Only event building holds the lock, so concurrent sends cannot both create a
                // client ID or interleave session updates. The network post runs outside the lock.
                val events = lock.withLock { buildEvents(name, params) }
                post(events)
            }
        }
    }

    private fun buildEvents(name: String, params: Map<String, Any>): List<Pair<String, Map<String, Any>>> {
        val now = System.currentTimeMillis()
        val p = prefs!!

        // client_id: 新規ユーザーのみUUID保存、既存は保持
        val hadClientId = p.contains("clientId")
        // apply updates the in-memory preferences at once, so post's later read sees the new ID
        // even before the disk write finishes.
        if (!hadClientId) {
            p.edit().putString("clientId", UUID.randomUUID().toString()).apply()
        }

        // session_id
        val storedSession = p.getString("sessionId", null)
        val sessionExpiry = p.getLong("sessionExpiry", 0L)
        // A new session ID is the current time in whole seconds. For example, now = 5,432,100 ms
        // gives "5432".
        val sessionIsNew = storedSession == null || now >= sessionExpiry
        val sessionId = if (sessionIsNew) (now / 1000).toString() else storedSession!!
        // The expiry moves forward on every event, so a session ends only after 30 minutes pass
        // with no events.
        p.edit()
            .putString("sessionId", sessionId)
            .putLong("sessionExpiry", now + SESSION_TTL_MS)
            .apply()

        // 装飾イベント
        val decorationEvents = mutableListOf<Pair<String, Map<String, Any>>>()
        // A first-open event is added only when the client ID was just created here, which happens
        // once per preferences file.
        if (!hadClientId) decorationEvents.add("android_first_open" to emptyMap())
        if (sessionIsNew) decorationEvents.add("session_start" to emptyMap())

        // 送信するイベントリスト（装飾＋本体）
        val allEvents = decorationEvents + listOf(name to params)

        // 各イベントに共通フィールドを付加
        return allEvents.map { (eName, eParams) ->
            // NaNをGAに送らない
            val sanitized = eParams.mapValues { (_, v) ->
                if (v is Double && v.isNaN()) 0 else v
            }
            // The common fields are added after the event params, so they win on a key clash.
            // Every event in the batch shares one session_id and the fixed engagement_time_msec of
            // 100.
            eName to sanitized + mapOf(
                "platform" to "android",
                "app" to APP,
                "version" to version,
                "session_id" to sessionId,
                "engagement_time_msec" to 100,
            )
        }
    }

    private fun post(events: List<Pair<String, Map<String, Any>>>) {
        val p = prefs!!
        // The client ID was created in buildEvents, which always runs first inside send.
        val clientId = p.getString("clientId", "")!!

        val bodyJson = JSONObject()
        bodyJson.put("client_id", clientId)
        val userProps = JSONObject()
        userProps.put("platform", JSONObject().put("value", "android"))
        bodyJson.put("user_properties", userProps)

        val eventsArr = JSONArray()
        for ((name, params) in events) {
            val eventJson = JSONObject()
            eventJson.put("name", name)
            // Each event becomes a JSON object with name and params, and all events go in one
            // request body beside the client_id and the platform user property.
            eventJson.put("params", JSONObject(params))
            eventsArr.put(eventJson)
        }
        bodyJson.put("events", eventsArr)

        val url = URL("$ENDPOINT?measurement_id=$MEASUREMENT_ID&api_secret=$API_SECRET")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(bodyJson.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the reply. The status value
            // itself is ignored.
            conn.responseCode
        } finally {
            // disconnect runs in finally, so the connection is released even when the write or
            // read throws.
            conn.disconnect()
        }
    }
}
