/*
 * The app's start: the launcher, shared links and text, the onboarding and the barcode scanner,
 * each through MainActivity as the app joins it.
 */
package com.evvedex.pricechecker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * AppRule is the outer rule, so it is set up before the compose rule launches MainActivity and
 * torn down after that activity closes.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /**
     * Launches a second MainActivity outside the compose rule, with the given intent pointed at
     * MainActivity. setup drives the activity through its start-up callbacks before it is
     * returned.
     */
    private fun start(intent: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(testApp, MainActivity::class.java)).setup().get()

    /**
     * The bottom bar's three labels and the start page's sample button show at launch, so no
     * onboarding covers the app here.
     */
    @Test
    fun startsWithTheThreeDestinations() {
        listOf("ブラウズ", "安値履歴", "設定").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("見本の商品でためす").assertExists()
    }

    @Test
    fun sharedLinkAndTextEachOpenInTheEmptyStartTab() {
        val viewed = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.yodobashi.com/product/1/")))
        // A VIEW link becomes the URL of the one empty start tab; no second tab is added.
        assertEquals(listOf("https://www.yodobashi.com/product/1/"), viewed.tabManager.tabs.map { it.url })

        // Clearing the saved tabs lets the second activity start without the tab saved by the
        // first, so single() below finds exactly one tab.
        testApp.getSharedPreferences("tabs", Context.MODE_PRIVATE).edit().clear().commit()
        // The shared text has spaces at both ends.
        val sent = start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " ワイヤレス イヤホン "))
        val tab = sent.tabManager.tabs.single()
        // The search URL shows the text trimmed and percent-encoded as UTF-8, with the inner space
        // as %20.
        assertEquals("https://search.rakuten.co.jp/search/mall/%E3%83%AF%E3%82%A4%E3%83%A4%E3%83%AC%E3%82%B9%20%E3%82%A4%E3%83%A4%E3%83%9B%E3%83%B3/", tab.url)
        // The tab asked its WebView to load exactly that URL.
        assertEquals(tab.url, shadowOf(tab.webView).lastLoadedUrl)

        // A link into a tab that has a page opens beside it.
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
        // onNewIntent is called through reflection, as the system delivers a link to the running
        // activity.
        onNewIntent.invoke(sent, Intent(Intent.ACTION_VIEW, Uri.parse("https://kakaku.com/item/1/")))
        // Because the selected tab already has a page, the link is added as a second tab after it.
        assertEquals(listOf(tab.url, "https://kakaku.com/item/1/"), sent.tabManager.tabs.map { it.url })
    }

    /**
     * Checks what each kind of scan result does to the barcode search.
     */
    @Test
    fun scannerHandsAProductCodeToTheBarcodeSearch() {
        compose.onNodeWithText("バーコードで検索").performClick()
        compose.waitForIdle()
        val activity = compose.activity
        // Robolectric records the scan request instead of starting a scanner. The test answers it
        // with receiveResult.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)

        // A cancelled scan changes nothing; a code that is not a product code only says so.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null)
        // Each result answers one request, so every scan starts with a fresh click.
        compose.onNodeWithText("バーコードで検索").performClick()
        compose.waitForIdle()
        val second = shadowOf(activity).nextStartedActivityForResult
        // The code "123" is not taken as a product code. It only raises a toast, and the selected
        // tab keeps no product.
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "123"))
        assertEquals("商品のバーコードではありません", ShadowToast.getTextOfLatestToast())
        assertNull(activity.tabManager.selected!!.product)

        compose.onNodeWithText("バーコードで検索").performClick()
        compose.waitForIdle()
        val third = shadowOf(activity).nextStartedActivityForResult
        // A 13-digit code starts a search. The test waits until the selected tab holds a verdict,
        // then finds the JAN label and an offer's title on screen.
        shadowOf(activity).receiveResult(third.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "4902370535730"))
        awaitMain { activity.tabManager.selected!!.verdict != null }
        compose.onNodeWithText("JAN 4902370535730").assertExists()
        compose.onNodeWithText("【新品】Switch Proコントローラー").assertExists()
    }
}

/** The onboarding on a fresh install, as the app shows and closes it. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * With fresh = true the onboarding shows at launch, so every test here sees はじめる first.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRule(fresh = true)).around(compose)

    @Test
    fun showsOnAFreshInstallAndNotAfterItsButton() {
        compose.onNodeWithText("はじめる").performClick()
        compose.onNodeWithText("はじめる").assertDoesNotExist()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("見本の商品でためす").assertExists()
        compose.onNodeWithText("はじめる").assertDoesNotExist()
    }

    @Test
    fun settingsShowItAgainAndBackClosesIt() {
        compose.onNodeWithText("はじめる").performClick()
        compose.onNodeWithText("設定").performClick()
        compose.onNodeWithText("使い方を見る").performClick()
        compose.onNodeWithText("はじめる").assertExists()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("はじめる").assertDoesNotExist()
    }

    @Test
    fun aSharedLinkSkipsIt() {
        // Clears the flag the compose rule's own activity may have written, so the check below
        // reflects only the launch by the shared link.
        testApp.getSharedPreferences("app", Context.MODE_PRIVATE).edit().clear().commit()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.co.jp/dp/B000000000"))
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(testApp, MainActivity::class.java)).setup()
        // Launching through a link stores onboardingDone as true, so the onboarding is not shown.
        assertTrue(testApp.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("onboardingDone", false))
    }
}
