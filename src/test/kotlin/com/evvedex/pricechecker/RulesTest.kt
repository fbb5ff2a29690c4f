/*
 * The rules that the jobs rest on: the tab session codec, address-bar input, favourites, the deal
 * history's recording rules, and both stores reading back what they wrote.
 */
package com.evvedex.pricechecker

import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.SearchVerdict
import com.evvedex.pricechecker.bridge.VerdictItem
import com.evvedex.pricechecker.data.DealHistoryLogic
import com.evvedex.pricechecker.data.DealHistoryStore
import com.evvedex.pricechecker.data.DealRecord
import com.evvedex.pricechecker.data.Favorites
import com.evvedex.pricechecker.data.FavoritesLogic
import com.evvedex.pricechecker.data.FavoritesStore
import com.evvedex.pricechecker.data.TabSessionCodec
import com.evvedex.pricechecker.data.UrlUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun sessionDecodeRejectsBadInputResetsNonWebTabsKeepsSixAndClampsTheSelection() {
        // Blank text, broken JSON and a session with no tabs all decode to null.
        assertNull(TabSessionCodec.decode(" "))
        assertNull(TabSessionCodec.decode("{not json"))
        assertNull(TabSessionCodec.decode("""{"tabs":[],"selected":0}"""))
        // Eight tabs are more than six, so the first two are dropped to keep s3 to s8, and
        // selected 9 is clamped to the last kept index, 5.
        val tabs = (1..8).joinToString(",") { """{"url":"https://s$it.example/","title":"t$it","showingStart":false}""" }
        val kept = TabSessionCodec.decode("""{"tabs":[$tabs],"selected":9}""")!!
        assertEquals((3..8).map { "https://s$it.example/" }, kept.tabs.map { it.url })
        assertEquals(5, kept.selected)
        // A javascript: url is not kept: the tab becomes a blank start tab, and the negative
        // selection clamps to 0.
        val reset = TabSessionCodec.decode("""{"tabs":[{"url":"javascript:alert(1)","title":"x","showingStart":false}],"selected":-1}""")!!
        assertEquals(Triple(null, "", true), reset.tabs.single().let { Triple(it.url, it.title, it.showingStart) })
        assertEquals(0, reset.selected)
    }

    @Test
    fun urlRulesFindSharedUrlsAndReadAddressBarInput() {
        // The URL is cut out of the surrounding Japanese text without the closing 」 or 。, and an
        // ftp address yields null.
        assertEquals("https://a.example/x", UrlUtils.firstWebUrl("見て「https://a.example/x」。"))
        assertNull(UrlUtils.firstWebUrl("ftp://a.example/ no web url"))
        assertEquals("http://a.example/", UrlUtils.addressBarInput(" http://a.example/ "))
        assertEquals("https://shop.example.co.jp:8080/p?q=1", UrlUtils.addressBarInput("shop.example.co.jp:8080/p?q=1"))
        assertEquals("https://search.rakuten.co.jp/search/mall/a.b%20c/", UrlUtils.addressBarInput("a.b c"))
        assertNull(UrlUtils.addressBarInput("  "))
    }

    @Test
    fun favouritesSkipDuplicatesKeepADefaultsInitialAndBoundMoves() {
        val list = Favorites.defaults
        // assertSame checks that the very same list instance comes back, because the amazon
        // address with its #top fragment counts as already present.
        assertSame(list, FavoritesLogic.add(list, "dup", "https://www.amazon.co.jp#top"))
        val added = FavoritesLogic.add(list, " ", "https://www.shop.example/", id = "x")
        assertEquals("shop.example" to "s", added.last().name to added.last().initial)
        // Renaming a default keeps its initial "a", while renaming the added site takes the first
        // character of the new name.
        assertEquals("a", FavoritesLogic.rename(list, "default.amazon", "アマゾン").first().initial)
        assertEquals("ア", FavoritesLogic.rename(added, "x", "アマゾン").last().initial)
        // A blank new name, or a target index equal to the size, returns the list untouched.
        assertSame(list, FavoritesLogic.rename(list, "default.amazon", "  "))
        assertSame(list, FavoritesLogic.move(list, 0, list.size))
        assertEquals(list[0], FavoritesLogic.move(list, 0, 2)[2])
    }

    @Test
    fun favouritesStoreReadsBackWhatItWrote() {
        // A second store instance reads what the first one persisted. The added site is expected
        // at index 9, so moving it to 0 puts it first among ten.
        FavoritesStore(testApp).apply { add("My shop", "https://my.example/"); move(9, 0) }
        val reread = FavoritesStore(testApp).sites.value
        assertEquals("My shop", reread.first().name)
        assertEquals(10, reread.size)
    }

    private val page = ExtractedProduct("https://page.example/p", "Page", "Proコントローラー", price = 1000, jan = "4902370535730")
    private fun verdict(price: Int) = SearchVerdict(listOf(VerdictItem("Shop", "item", price, detailPageUrl = "https://shop.example/")))

    @Test
    fun dealsAreRecordedOnlyWhenCheaper() {
        // No item, a page price of 0, or an item only equal to the page price records nothing. An
        // item at 900 against 1000 records a saving of 100, stamped with the given now.
        assertNull(DealHistoryLogic.recordIfCheaper(emptyList(), SearchVerdict(), page))
        assertNull(DealHistoryLogic.recordIfCheaper(emptyList(), verdict(900), page.copy(price = 0)))
        assertNull(DealHistoryLogic.recordIfCheaper(emptyList(), verdict(1000), page))
        val record = DealHistoryLogic.recordIfCheaper(emptyList(), verdict(900), page, now = 5L)!!.single()
        assertEquals(listOf("Page", "Shop", "https://shop.example/", "relevance"), listOf(record.sourceSiteName, record.cheapestSiteName, record.cheapestUrl, record.matchKind))
        assertEquals(100 to 5L, record.savings to record.detectedAt)
    }

    @Test
    fun theSameProductByJanUrlOrNameIsReplacedNewestFirstKeepingReadOnlyWithoutADrop() {
        // Every old record already has a best price of 900 and is already read.
        fun old(id: String, jan: String?, url: String, name: String) =
            DealRecord(id = id, productName = name, jan = jan, sourceSiteName = "s", sourceUrl = url, sourcePrice = 1000,
                cheapestSiteName = "c", cheapestUrl = "u", cheapestPrice = 900, isRead = true)
        val other = old("other", null, "https://o.example/", "other")
        val byJan = listOf(other, old("jan", "4902370535730", "https://x.example/", "x"))
        val byUrl = listOf(other, old("url", null, "https://page.example/p", "x"))
        val byName = listOf(other, old("name", null, "https://x.example/", "Proコントローラー"))
        // A match on JAN, source url or product name each replaces the old record; the replacement
        // keeps the old id and goes ahead of the unrelated one.
        for ((records, id) in listOf(byJan to "jan", byUrl to "url", byName to "name")) {
            val next = DealHistoryLogic.recordIfCheaper(records, verdict(950), page)!!
            assertEquals(listOf(id, "other"), next.map { it.id })
            // At 950 the price has not fallen below the old 900, so isRead stays true. At 850 it
            // has fallen, and the record turns unread.
            assertTrue(next.first().isRead)
        }
        assertEquals(false, DealHistoryLogic.recordIfCheaper(byJan, verdict(850), page)!!.first().isRead)
        // 300 unrelated records plus the new one make 301, so the oldest, r300, is cut; the list
        // stays at 300 and ends with r299.
        val full = (1..300).map { old("r$it", null, "https://r$it.example/", "r$it") }
        val capped = DealHistoryLogic.recordIfCheaper(full, verdict(900), page)!!
        assertEquals(300, capped.size)
        assertEquals("r299", capped.last().id)
    }

    @Test
    fun dealStoreReadsBackWhatItWrote() {
        // Recording through one store and reading through a fresh one checks that the record was
        // persisted.
        DealHistoryStore(testApp).recordIfCheaper(verdict(900), page)
        val reread = DealHistoryStore(testApp).records.value.single()
        assertEquals(Triple("Proコントローラー", "Shop", 900), Triple(reread.productName, reread.cheapestSiteName, reread.cheapestPrice))
    }
}
