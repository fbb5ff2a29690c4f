/*
 * The result banner and sheet, through BrowserScreen as MainActivity joins it, on a tab holding a
 * product and a verdict.
 */
package com.evvedex.pricechecker

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.SearchVerdict
import com.evvedex.pricechecker.bridge.VerdictItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ResultSheetTest {
    /**
     * AppRule is the outer rule, so its endpoint and onboarding settings are written before the
     * compose rule launches MainActivity.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /**
     * A getter, so each access reads the field through reflection on the activity the rule has
     * already launched.
     */
    private val tabs get() = compose.activity.tabManager

    /**
     * Prices rise by 100 per item: item(1) costs 5100 and item(2) 5200. Rows link to shopN unless
     * a url is given.
     */
    private fun item(n: Int, url: String = "https://shop$n.example/item") =
        VerdictItem("店%02d".format(n), "商品$n", 5000 + n * 100, detailPageUrl = url, cmpConfTier = 2)

    /**
     * State is set on the UI thread because Compose reads it there, and the page price of 6000 is
     * what the banner compares against.
     */
    private fun show(items: List<VerdictItem>, searching: Boolean = false) = compose.runOnUiThread {
        val tab = tabs.selected!!
        tab.product = ExtractedProduct("https://page.example/p", "Page", "ページの商品", price = 6000)
        tab.verdict = SearchVerdict(items)
        tab.searching = searching
    }

    @Test
    fun bannerShowsTheBestOfferOrTheSearchOrNothingFound() {
        show(listOf(item(1), item(2)))
        compose.onNodeWithText("¥5,100").assertExists()
        // The best offer is item(1) at 5100, and 6000 - 5100 gives the -¥900 shown.
        compose.onNodeWithText("-¥900").assertExists()
        compose.onNodeWithText("店01").assertExists()
        show(emptyList(), searching = true)
        compose.onNodeWithText("価格を比較中…").assertExists()
        show(emptyList())
        compose.onNodeWithText("他サイトに候補は見つかりませんでした").assertExists()
    }

    @Test
    fun sheetListsAtMostTwentyRowsInOrderAndARowOpensInANewTab() {
        // Of 25 items only the first twenty get rows, and a tapped row opens its link as a second
        // tab beside the start tab, whose url is null.
        show((1..25).map { item(it) })
        compose.onNodeWithText("店01").performClick()
        assertTrue(compose.onNodeWithText("商品1").getUnclippedBoundsInRoot().top < compose.onNodeWithText("商品2").getUnclippedBoundsInRoot().top)
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(20)
        compose.onNodeWithText("商品20").assertExists()
        compose.onNodeWithText("商品21").assertDoesNotExist()
        compose.onNodeWithText("商品20").performClick()
        assertEquals(listOf(null, "https://shop20.example/item"), tabs.tabs.map { it.url })
    }

    @Test
    fun aBlankRowOpensNothingAndTheCreditOpensItsPage() {
        // An empty detail url gives a row that opens no tab, while the Rakuten credit opens its
        // developers page in a new tab.
        show(listOf(item(1, url = "")))
        compose.onNodeWithText("店01").performClick()
        compose.onNodeWithText("商品1").performClick()
        assertEquals(1, tabs.tabs.size)
        compose.onNodeWithText("Supported by Rakuten Developers").performClick()
        assertEquals(listOf(null, "https://developers.rakuten.com/"), tabs.tabs.map { it.url })
    }
}
