/*
 * The browsing jobs through MainActivity: the address bar, tabs, navigation, favourites and the
 * start page's search field. A WebView loads nothing here; the tests check what a tab asked its
 * WebView to load.
 */
package com.evvedex.pricechecker

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.evvedex.pricechecker.browser.BrowserTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall screen lets the tests reach the start page's favourite tiles without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class BrowserTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /**
     * Both getters read afresh on each use, because the selected tab changes during a test.
     */
    private val tabs get() = compose.activity.tabManager
    private val tab: BrowserTab get() = tabs.selected!!

    /**
     * Reads the URL the tab last asked its WebView to load. Nothing is really loaded.
     */
    private fun loaded(tab: BrowserTab) = shadowOf(tab.webView).lastLoadedUrl

    private fun openMenu(item: String) {
        compose.onNodeWithContentDescription("メニュー").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Index 0 of the editable fields is the address bar. The IME action submits what was typed.
     */
    private fun submitAddress(input: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(input)
        compose.onAllNodes(hasSetTextAction())[0].performImeAction()
    }

    @Test
    fun addressBarLoadsUrlsHostsAndSearches() {
        submitAddress("https://www.biccamera.com/bc/item/1/")
        assertEquals("https://www.biccamera.com/bc/item/1/", loaded(tab))
        submitAddress("example.com")
        assertEquals("https://example.com", loaded(tab))
        submitAddress("switch pro")
        assertEquals("https://search.rakuten.co.jp/search/mall/switch%20pro/", loaded(tab))
        submitAddress("   ")
        assertEquals("https://search.rakuten.co.jp/search/mall/switch%20pro/", tab.url)
    }

    @Test
    fun tabsOpenFromTheMenuAndTheSwitcherWhichSelectsAndCloses() {
        val first = tab
        // load touches the tab's WebView, so it runs on the UI thread.
        compose.runOnUiThread { tabs.load(first, "https://a.example/") }
        openMenu("新しいタブ")
        assertEquals(2, tabs.tabs.size)
        // A new tab opens on the start page and becomes the selected tab.
        assertTrue(tab.showingStart)

        // The "2" is the tab count button, which opens the switcher. The start tab is listed as
        // スタート and the other tab by its URL. Choosing a tab selects it and closes the switcher.
        compose.onNodeWithText("2").performClick()
        compose.onNodeWithText("スタート").assertExists()
        compose.onNodeWithText("https://a.example/").performClick()
        assertEquals(first.id, tab.id)
        compose.onNodeWithText("タブ").assertDoesNotExist()

        compose.onNodeWithText("2").performClick()
        // The switcher's own button adds a third tab. The count button then reads 3.
        compose.onNodeWithText("新しいタブを開く").performClick()
        assertEquals(3, tabs.tabs.size)
        compose.onNodeWithText("3").performClick()
        // The first close button is pressed three times. Closing the last tab leaves a new start
        // tab with no URL, so one tab always remains.
        repeat(3) { compose.onAllNodesWithContentDescription("タブを閉じる")[0].performClick() }
        val left = tabs.tabs.single()
        assertTrue(left.showingStart && left.url == null)
    }

    @Test
    fun backShowsTheStartPageAndForwardTheStartPageAgain() {
        // Back from a tab's first page returns to the start page. Forward from the menu returns to
        // the page, and the menu's スタートページ shows the start page again.
        compose.runOnUiThread { tabs.load(tab, "https://a.example/") }
        compose.onNodeWithContentDescription("戻る").performClick()
        assertTrue(tab.showingStart)
        compose.onNodeWithText("見本の商品でためす").assertExists()
        openMenu("進む")
        assertFalse(tab.showingStart)
        assertEquals("https://a.example/", tab.url)
        openMenu("スタートページ")
        assertTrue(tab.showingStart)
    }

    @Test
    fun anIntentLinkNoAppTakesLoadsOnlyAWebFallback() {
        // With checkActivities on, Robolectric starts only intents that some activity resolves, so
        // no app takes the shopapp scheme.
        shadowOf(testApp).checkActivities(true)
        compose.runOnUiThread { tabs.load(tab, "https://a.example/") }
        val view = tab.webView!!
        fun follow(fallback: String) = shadowOf(view).webViewClient.shouldOverrideUrlLoading(
            view,
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse("intent://item/1#Intent;scheme=shopapp;S.browser_fallback_url=${Uri.encode(fallback)};end")
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            },
        )
        // Returning true keeps the WebView from loading the intent URL. Its https fallback is
        // loaded in its place.
        assertTrue(follow("https://shop.example/item/1"))
        assertEquals("https://shop.example/item/1", loaded(tab))
        // A market: fallback is also intercepted but is not loaded, so the last load is still the
        // shop page.
        assertTrue(follow("market://details?id=com.example.shop"))
        assertEquals("https://shop.example/item/1", loaded(tab))
    }

    @Test
    fun favouritesOpenAndChangeThroughTheirMenus() {
        val store = testApp.favorites
        // Tapping the Amazon tile loads Amazon's home page in the current tab.
        compose.onNodeWithText("Amazon").performClick()
        assertEquals("https://www.amazon.co.jp/", loaded(tab))
        // The test returns to the start page so the tiles can be reached again.
        compose.runOnUiThread { tabs.showStart(tab) }

        // A long press opens the tile's menu. Moving 楽天市場 right takes it from index 1 to index 2.
        compose.onNodeWithText("楽天市場").performTouchInput { longClick() }
        compose.onNodeWithText("右へ移動").performClick()
        assertEquals("default.rakuten", store.sites.value[2].id)
        compose.onNodeWithText("Amazon").performTouchInput { longClick() }
        // Deleting a default tile removes its entry, default.amazon, from the store, and its tile
        // disappears.
        compose.onNodeWithText("登録を削除").performClick()
        assertTrue(store.sites.value.none { it.id == "default.amazon" })
        compose.onNodeWithText("Amazon").assertDoesNotExist()

        compose.runOnUiThread { tabs.load(tab, "https://shop.example/item/9") }
        // The menu adds the current page's URL. While the URL is stored, the menu offers 削除
        // instead.
        openMenu("お気に入りに追加")
        assertTrue(store.contains("https://shop.example/item/9"))
        openMenu("お気に入りから削除")
        assertFalse(store.contains("https://shop.example/item/9"))
    }
}

/** The tab limit and the saved session, across a recreation of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TabSessionTest {
    /**
     * There is no compose rule here. The activity is built directly, so its controller can
     * recreate it.
     */
    @get:Rule val appRule = AppRule()

    @Test
    fun aSeventhTabClosesTheOldestAndTabsComeBackAfterRecreation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val tabs = controller.get().tabManager
        // The starting tab plus six new tabs make seven. The oldest, the starting tab, is closed,
        // so s0 to s5 remain in order.
        repeat(6) { tabs.newTab("https://s$it.example/") }
        tabs.select(tabs.tabs[2])
        assertEquals((0..5).map { "https://s$it.example/" }, tabs.tabs.map { it.url })

        // After recreation the tab order comes back and only the selected tab, s2, has loaded its
        // URL.
        val restored = controller.recreate().get().tabManager
        assertEquals((0..5).map { "https://s$it.example/" }, restored.tabs.map { it.url })
        assertEquals("https://s2.example/", shadowOf(restored.selected!!.webView).lastLoadedUrl)
        // Tabs other than the selected one have no WebView until they are selected.
        val unloaded = restored.tabs[4]
        assertNull(unloaded.webView)
        // Selecting a restored tab creates its WebView and loads the saved URL.
        restored.select(unloaded)
        assertEquals("https://s4.example/", shadowOf(unloaded.webView).lastLoadedUrl)
    }
}

/**
 * The start page's search field. It starts MainActivity by an intent, so the activity runs outside
 * an ActivityScenario, which would wait for that start when it closes.
 */
@RunWith(RobolectricTestRunner::class)
class StartPageSearchTest {
    @get:Rule val appRule = AppRule()
    /**
     * The empty compose rule finds the Compose content of the activity that Robolectric builds
     * below.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startPageSearchFieldOpensTheSearchInTheTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Index 1 is the start page's search field; index 0 is the address bar.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("ノートパソコン")
        compose.onAllNodes(hasSetTextAction())[1].performImeAction()
        // Submitting does not load the page directly. It starts MainActivity with a VIEW intent,
        // which the test then hands to onNewIntent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to MainActivity::class.java.name, intent.action to intent.component?.className)
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
        onNewIntent.invoke(activity, intent)
        // The query is percent-encoded as UTF-8 into a Rakuten search URL. It loads in the one
        // existing tab, and no new tab is opened.
        assertEquals("https://search.rakuten.co.jp/search/mall/%E3%83%8E%E3%83%BC%E3%83%88%E3%83%91%E3%82%BD%E3%82%B3%E3%83%B3/", shadowOf(activity.tabManager.tabs.single().webView).lastLoadedUrl)
    }
}

/** Renaming a favourite through its tile's menu, on the default screen: a dialog on a tall one never idles here. */
@RunWith(RobolectricTestRunner::class)
class FavouriteRenameTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * On the default screen size the favourites lie below the fold, so the test scrolls to them.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun renameThroughTheTileMenuKeepsTheDefaultsInitial() {
        // Five full-width rows come before the favourites, so 楽天市場 is the grid's seventh item.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(6)
        // A long press opens the tile's menu, which offers 名前を変更.
        compose.onNodeWithText("楽天市場").performTouchInput { longClick() }
        compose.onNodeWithText("名前を変更").performClick()
        // The dialog's text field is the one that holds the current name.
        compose.onNode(hasSetTextAction() and hasText("楽天市場")).performTextReplacement("楽天")
        compose.onNodeWithText("保存").performClick()
        // The renamed favourite keeps its place at index 1. The name becomes 楽天 and the initial
        // stays 楽.
        val renamed = testApp.favorites.sites.value[1]
        assertEquals("楽天" to "楽", renamed.name to renamed.initial)
        compose.onNodeWithText("楽天").assertExists()
    }
}
