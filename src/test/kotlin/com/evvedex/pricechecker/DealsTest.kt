/*
 * The Deals screen and Settings through MainActivity: a recorded deal, its badge, opening and
 * deleting it, clearing the history and the settings links.
 */
package com.evvedex.pricechecker

import android.webkit.CookieManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.SearchVerdict
import com.evvedex.pricechecker.bridge.VerdictItem
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class DealsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    private val dealUrl = "https://item.rakuten.co.jp/digitalkan/4902370535730/"

    /**
     * Records one deal before each test. The offer costs 7180 with 718 points against a page price
     * of 8000. The screen then shows a cheapest price of ¥6,462 (7180 less 718) and a saving of
     * ¥1,538 (8000 less 6462).
     */
    @Before
    fun recordADeal() {
        val verdict = SearchVerdict(listOf(VerdictItem("デジタル館", "Proコントローラー", 7180, point = 718, detailPageUrl = dealUrl)))
        val page = ExtractedProduct("https://shop.example/pro", "Example", "Proコントローラー 純正", price = 8000)
        // The store is updated on the UI thread, the same thread the screens read it on.
        compose.runOnUiThread { testApp.dealStore.recordIfCheaper(verdict, page) }
    }

    @Test
    fun aDealShowsWithItsSavingAndTheBadgeClearsOnViewing() {
        // The tab count and the badge each say 1.
        compose.onAllNodesWithText("1", useUnmergedTree = true).assertCountEquals(2)
        // Opening the Deals screen shows the record and marks every record read.
        compose.onNodeWithText("安値履歴").performClick()
        compose.onNodeWithText("Proコントローラー 純正").assertExists()
        compose.onNodeWithText("-¥1,538").assertExists()
        compose.onNodeWithText("Example ¥8,000 → デジタル館 ¥6,462").assertExists()
        assertTrue(testApp.dealStore.records.value.all { it.isRead })
        // On the Deals screen neither the tab count nor the badge shows a 1.
        compose.onAllNodesWithText("1", useUnmergedTree = true).assertCountEquals(0)
    }

    @Test
    fun tappingADealOpensItInANewTab() {
        compose.onNodeWithText("安値履歴").performClick()
        // Tapping a record opens its cheapest offer in a new second tab. That tab shows the page,
        // with a back button, and not the start page.
        compose.onNodeWithText("Proコントローラー 純正").performClick()
        val tabs = compose.activity.tabManager
        assertEquals(2, tabs.tabs.size)
        assertEquals(dealUrl, tabs.selected!!.url)
        compose.onNodeWithText("見本の商品でためす").assertDoesNotExist()
        compose.onNodeWithContentDescription("戻る").assertExists()
    }

    @Test
    fun deletingADealRemovesItFromTheStoreAndTheFile() {
        compose.onNodeWithText("安値履歴").performClick()
        // Deleting empties the store and rewrites deal_history.json as an empty array.
        compose.onNodeWithContentDescription("削除").performClick()
        assertEquals(0, testApp.dealStore.records.value.size)
        assertEquals("[]", File(testApp.filesDir, "deal_history.json").readText())
        compose.onNodeWithText("Proコントローラー 純正").assertDoesNotExist()
    }

    @Test
    fun settingsClearTheHistoryAndSiteDataAndOpenLinksInANewTab() {
        compose.onNodeWithText("設定").performClick()
        compose.onNodeWithText("安値履歴を消す").performClick()
        // Clearing the history asks for confirmation with 消す first.
        compose.onNodeWithText("消す").performClick()
        assertEquals(0, testApp.dealStore.records.value.size)

        // A cookie for a shop is removed by clearing site data. Amazon still carries the
        // lc-acbjp=ja_JP cookie afterwards.
        CookieManager.getInstance().setCookie("https://shop.example/", "sid=1")
        compose.onNodeWithText("サイトのデータを消す").performClick()
        compose.onNodeWithText("消す").performClick()
        assertNull(CookieManager.getInstance().getCookie("https://shop.example/"))
        assertTrue(CookieManager.getInstance().getCookie("https://www.amazon.co.jp/").contains("lc-acbjp=ja_JP"))

        compose.onNodeWithText("プライスチェッカーのサイト").performClick()
        val tabs = compose.activity.tabManager
        // The site link opens beside the start tab, whose URL is null, and shows a back button.
        assertEquals(listOf(null, "https://deal-site.example/"), tabs.tabs.map { it.url })
        compose.onNodeWithContentDescription("戻る").assertExists()
    }
}
