/*
 * The search engine as TabManager joins it: the bundle running on the WebView stand-in, fetching
 * from the Rakuten API stand-in.
 */
package com.evvedex.pricechecker

import android.app.Activity
import com.evvedex.pricechecker.bridge.JsBridgeInterface
import com.evvedex.pricechecker.browser.BrowserTab
import com.evvedex.pricechecker.browser.TabManager
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * AppRule, left non-fresh, points the engine's endpoint setting at the local RakutenApiStub
     * server and marks onboarding done before each test.
     */
    @get:Rule val appRule = AppRule()
    private lateinit var tabs: TabManager

    @Before
    fun setUp() {
        // A bare Activity driven through setup() is enough to host the tab manager, so
        // MainActivity is never started here.
        tabs = TabManager(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /**
     * Blocks for about five seconds at most until the tab's search has stopped and left a verdict,
     * so an unfinished search fails the test instead of hanging.
     */
    private fun settled(tab: BrowserTab) = awaitMain { !tab.searching && tab.verdict != null }

    /**
     * Overwrites the engine.endpoint item in app storage, the same setting AppRule wrote, so
     * searches started afterwards go to the given address.
     */
    private fun pointEngineAt(endpoint: String) =
        testApp.storage.set("""{"items":{"engine.endpoint":"$endpoint"}}""")

    /** Posts a message through the tab's bridge as the page agent does; returns the reply script. */
    private fun postFromPage(tab: BrowserTab, json: String, callId: String = "call1", settle: Boolean = true): () -> String {
        val webView = tab.webView!!
        val bridge = shadowOf(webView).getJavascriptInterface(JsBridgeInterface.INTERFACE_NAME) as JsBridgeInterface
        // The bridge's post takes TabManager's private token as its first argument, so the test
        // reads that token by reflection.
        val token = TabManager::class.java.getDeclaredField("token").apply { isAccessible = true }.get(tabs) as String
        bridge.post(token, "pcBridge", callId, json)
        // The lambda rereads the WebView's last evaluated script on every call, so after a later
        // post it returns that later reply rather than this one.
        val reply = { shadowOf(webView).lastEvaluatedJavascript.orEmpty() }
        // A reply script names its call id in quotes, so waiting for "call1" waits for this
        // message's answer, while settle=false skips the wait when no answer is due yet.
        if (settle) awaitMain { "\"$callId\"" in reply() }
        return reply
    }

    /**
     * The jan field is spliced in only when given; with jan "4902370535730" the payload gains
     * ,"jan":"4902370535730" right after the price.
     */
    private fun productMessage(url: String, title: String, price: Int, jan: String? = null) =
        """{"type":"productExtracted","payload":{"url":"$url","siteName":"Example","title":"$title","price":$price${jan?.let { ",\"jan\":\"$it\"" } ?: ""}}}"""

    @Test
    fun sampleSearchKeepsRakutenItemsWithTheFirstImage() {
        tabs.runDemo()
        val tab = tabs.selected!!
        settled(tab)
        assertEquals(listOf("デジタル館", "ゲームショップ楽市", "おもちゃの森"), tab.verdict!!.items.map { it.shopName })
        assertEquals("https://thumbnail.image.rakuten.co.jp/digitalkan/proc.jpg", tab.product!!.imageUrl)
    }

    @Test
    fun barcodeSearchShowsItsItemsAndShortCodesStartNothing() {
        val before = tabs.sheetRequest
        // A seven-digit code starts nothing: the tab gets no product and sheetRequest keeps its
        // old value.
        tabs.searchByBarcode("1234567")
        assertNull(tabs.selected!!.product)
        assertEquals(before, tabs.sheetRequest)

        // A thirteen-digit code titles the product after the JAN and raises sheetRequest by
        // exactly one once the search settles.
        tabs.searchByBarcode("4548736132566")
        val tab = tabs.selected!!
        settled(tab)
        assertEquals("JAN 4548736132566", tab.product!!.title)
        assertEquals(listOf("オーディオ専門店", "家電のでんき"), tab.verdict!!.items.map { it.shopName })
        assertEquals(before + 1, tabs.sheetRequest)
    }

    @Test
    fun extractedProductGetsAVerdictAndRecordsTheDeal() {
        val tab = tabs.newTab("https://shop.example/item/1")
        val reply = postFromPage(tab, productMessage("https://shop.example/item/1", "Switch Proコントローラー", 8000, "4902370535730"))
        // Id matches all, so the lowest effective price leads: 7180 less 718 points.
        assertEquals(listOf("デジタル館", "ワイショップ", "ゲームショップ楽市", "おもちゃの森"), tab.verdict!!.items.map { it.shopName })
        assertTrue(tab.verdict!!.items.all { it.isIdMatch && it.cmpConfTier == 3 })
        assertTrue(reply().contains("\"call1\", true,") && reply().contains("デジタル館"))
        val deal = testApp.dealStore.records.value.single()
        // The expected savings of 1538 is the page's 8000 less 6462, which is the leader's 7180
        // after its 718 points.
        assertEquals("デジタル館" to 1538, deal.cheapestSiteName to deal.savings)
    }

    @Test
    fun rankingPutsTierBeforePriceAndLeavesOutTheOwnPage() {
        // The checked page is itself a listing at this address, and its own item must not come
        // back among the results.
        val ownUrl = "https://item.rakuten.co.jp/rakuichi/hac-a-fsska/"
        val tab = tabs.newTab(ownUrl)
        postFromPage(tab, productMessage(ownUrl, "Switch Proコントローラー 純正", 9000))
        val items = tab.verdict!!.items
        assertEquals(listOf("ワイショップ", "おもちゃの森", "互換パーツ屋", "デジタル館"), items.map { it.shopName })
        // Without a JAN no item is an id match, so tier 2 items come before tier 1 items whatever
        // their price.
        assertEquals(listOf(2, 2, 1, 1), items.map { it.cmpConfTier })
        assertTrue(items.none { it.isIdMatch })
    }

    @Test
    fun badPayloadAndPageFetchesGetErrorReplies() {
        val tab = tabs.newTab("https://shop.example/item/1")
        // A payload with no url is refused with "bad product" and a page may not ask for
        // nativeFetch; neither leaves a product on the tab.
        val bad = postFromPage(tab, """{"type":"productExtracted","payload":{"title":"no url"}}""")
        assertTrue(bad().contains("false, \"bad product\""))
        val fetch = postFromPage(tab, """{"type":"nativeFetch","payload":{"url":"http://127.0.0.1/"}}""", "call2")
        assertTrue(fetch().contains("false, \"nativeFetch is engine-only\""))
        assertNull(tab.product)
    }

    @Test
    fun pageStorageSetsGetsAndRemovesThroughTheBridge() {
        val tab = tabs.newTab("https://shop.example/item/1")
        // Values may be objects or strings, and the get below also asks for a key never set, which
        // the reply leaves out instead of listing.
        val set = postFromPage(tab, """{"type":"storageSet","payload":{"items":{"pc.seen":{"url":"https://a.example/","n":2},"pc.name":"ミナ"}}}""")
        assertTrue(set().contains("\"call1\", true, true)"))
        val keys = """{"keys":["pc.seen","pc.never","pc.name"]}"""
        val got = postFromPage(tab, """{"type":"storageGet","payload":$keys}""", "call2")
        // The reply writes slashes as \/, so the expected text carries them escaped.
        assertTrue(got().contains("""("call2", true, {"pc.seen":{"url":"https:\/\/a.example\/","n":2},"pc.name":"ミナ"})"""))
        val removed = postFromPage(tab, """{"type":"storageRemove","payload":{"keys":["pc.seen"]}}""", "call3")
        assertTrue(removed().contains("\"call3\", true, true)"))
        val after = postFromPage(tab, """{"type":"storageGet","payload":$keys}""", "call4")
        assertTrue(after().contains("""("call4", true, {"pc.name":"ミナ"})"""))
    }

    @Test
    fun pageChangedCancelsTheRunningSearch() {
        // A server that never answers keeps the search running.
        ServerSocket(0).use { silent ->
            pointEngineAt("http://127.0.0.1:${silent.localPort}/")
            val tab = tabs.newTab("https://shop.example/item/1")
            val reply = postFromPage(tab, productMessage("https://shop.example/item/1", "Switch", 8000, "4902370535730"), settle = false)
            // Twenty idle turns give the search time to start, and no reply is awaited because
            // none comes until the search is cancelled.
            repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
            assertTrue(tab.searching)
            postFromPage(tab, """{"type":"pageChanged"}""", "call2", settle = false)
            // pageChanged makes the pending call1 answer with the error "cancelled", and the tab
            // drops both product and verdict.
            awaitMain { reply().contains("\"call1\", false, \"cancelled\"") }
            assertNull(tab.product)
            assertTrue(!tab.searching && tab.verdict == null)
        }
    }

    @Test
    fun failedFetchGivesAnEmptyVerdictWithTheFailureCounted() {
        // The socket closes as use returns, so the endpoint names a closed port and the fetch
        // fails; the search still settles, with an empty verdict counting one failed site.
        ServerSocket(0).use { pointEngineAt("http://127.0.0.1:${it.localPort}/") }
        tabs.searchByBarcode("4902370535730")
        val tab = tabs.selected!!
        settled(tab)
        assertEquals(0, tab.verdict!!.items.size)
        assertEquals(1, tab.verdict!!.diagnostics!!.sitesFailed)
    }
}
