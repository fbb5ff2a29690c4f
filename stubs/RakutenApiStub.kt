/*
 * Stand-in for the Rakuten Ichiba Item Search API (IchibaItem/Search/20220601, JSON, formatVersion
 * 2), which can't be reached here. A small HTTP server on 127.0.0.1 answers it from its own data
 * file, rakuten-items.json beside this file: it keeps the items whose name or caption holds every
 * word of the keyword, sorts them by the sort parameter and pages and counts them for real. A
 * missing keyword gets the API's 400 error. The tests and the start command point the engine's
 * endpoint setting at it.
 */
package stubs

import com.evvedex.pricechecker.bridge.StorageShim
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object RakutenApiStub {
    const val PATH = "/services/api/IchibaItem/Search/20220601"
    private var server: HttpServer? = null

    private val items: List<JsonObject> by lazy {
        val file = File(System.getProperty("stubs.dir", "stubs"), "rakuten-items.json")
        Json.parseToJsonElement(file.readText()).jsonArray.map { it as JsonObject }
    }

    /** Starts the server once and returns its endpoint URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext(PATH, ::handle)
            it.start()
            server = it
        }
        return "http://127.0.0.1:${running.address.port}$PATH"
    }

    /** Points the app's engine at this server through the engine's endpoint setting. */
    fun pointEngineAt(storage: StorageShim) {
        storage.set(buildJsonObject { put("items", buildJsonObject { put("engine.endpoint", start()) }) }.toString())
    }

    private fun handle(exchange: HttpExchange) {
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val keyword = params["keyword"].orEmpty().trim()
        val (status, body) = if (keyword.isEmpty()) {
            400 to buildJsonObject {
                put("error", "wrong_parameter")
                put("error_description", "keyword is not valid")
            }
        } else {
            200 to search(keyword, params["sort"], params["hits"]?.toIntOrNull(), params["page"]?.toIntOrNull())
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun search(keyword: String, sort: String?, hits: Int?, page: Int?): JsonObject {
        val words = keyword.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        var found = items.filter { item ->
            val text = (item.text("itemName") + " " + item.text("itemCaption")).lowercase()
            words.all { it in text }
        }
        val price = { item: JsonObject -> item["itemPrice"]!!.jsonPrimitive.int }
        found = when (sort) {
            "+itemPrice" -> found.sortedBy(price)
            "-itemPrice" -> found.sortedByDescending(price)
            else -> found
        }
        val perPage = (hits ?: 30).coerceIn(1, 30)
        val pageNo = (page ?: 1).coerceAtLeast(1)
        val shown = found.drop((pageNo - 1) * perPage).take(perPage)
        return buildJsonObject {
            put("count", found.size)
            put("page", pageNo)
            put("first", if (shown.isEmpty()) 0 else (pageNo - 1) * perPage + 1)
            put("last", (pageNo - 1) * perPage + shown.size)
            put("hits", shown.size)
            put("carrier", 0)
            put("pageCount", (found.size + perPage - 1) / perPage)
            put("Items", JsonArray(shown))
        }
    }

    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.content.orEmpty()
}
