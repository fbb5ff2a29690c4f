/*
 * Hosts the app's single screen. A bottom navigation bar switches an integer destination between
 * the browser, the deal history and settings. One shared TabManager receives every URL opened from
 * a deal, a settings link or another app's intent. onCreate reads the onboarding flag and handles
 * the launching intent before setting the Compose content, so a shared URL is already in a tab by
 * the first frame. Analytics reports each foreground as either a share or a launch, via a plain
 * flag that handleIntent sets and onResume clears. The onboarding is drawn over the app while
 * showOnboarding holds, and showScanner launches the barcode scanner, whose product code goes to
 * the barcode search.
 */
package com.evvedex.pricechecker

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.evvedex.pricechecker.browser.TabManager
import com.evvedex.pricechecker.data.UrlUtils
import com.evvedex.pricechecker.ui.BarcodeCodes
import com.evvedex.pricechecker.ui.BrowserScreen
import com.evvedex.pricechecker.ui.DealHistoryScreen
import com.evvedex.pricechecker.ui.OnboardingScreen
import com.evvedex.pricechecker.ui.PriceCheckerTheme
import com.evvedex.pricechecker.ui.SettingsScreen
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * The phone shell: bottom navigation with the three primary destinations — Browse, Deals,
 * Settings. "Deals" carries an unread-count badge.
 */
class MainActivity : ComponentActivity() {

    private val app get() = application as PriceCheckerApp
    /**
     * This is lateinit because TabManager takes the activity itself, so it can only be built in
     * onCreate. Every lifecycle callback below relies on onCreate having run first.
     */
    private lateinit var tabs: TabManager

    // Selected destination: 0 = Browse, 1 = Deals, 2 = Settings.
    private var root by mutableIntStateOf(0)
    private var showOnboarding by mutableStateOf(false)
    private var showScanner by mutableStateOf(false)

    // Set when a `VIEW`/`SEND` intent opened a URL, so that foreground is reported as a
    // "share" entry rather than a "launch".
    private var openedFromShare = false

    // The barcode scanner's result: a product code runs the barcode search on Browse.
    private val scanLauncher = registerForActivityResult(ScanContract()) { result -> onScanned(result.contents) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        tabs = TabManager(this)
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        // Onboarding shows until ONBOARDING_KEY is stored as true. A missing key reads as false,
        // so a fresh install starts with onboarding.
        showOnboarding = !prefs.getBoolean(ONBOARDING_KEY, false)
        // handleIntent runs before setContent so that root and the tab list already reflect a
        // shared URL when AppRoot first composes.
        handleIntent(intent)
        setContent {
            PriceCheckerTheme {
                Box {
                    AppRoot()
                    if (showOnboarding) OnboardingScreen(onClose = { finishOnboarding(it) })
                }
            }
        }
    }

    @Composable
    private fun AppRoot() {
        // collectAsState recomposes AppRoot on every change to the deal list, so the badge stays
        // current. For example, five records with two read give a badge of 3.
        val records by app.dealStore.records.collectAsState()
        val unread = records.count { !it.isRead }
        LaunchedEffect(showScanner) {
            if (showScanner) {
                scanLauncher.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.PRODUCT_CODE_TYPES)
                        .setPrompt("商品のバーコードを読み取ってください"),
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                // Keep the app below the status bar.
                .statusBarsPadding(),
        ) {
            // The content area yields to the keyboard.
            Box(modifier = Modifier.weight(1f).imePadding()) {
                // Any value other than 0 or 1 falls through to Settings.
                when (root) {
                    0 -> BrowserScreen(
                        tabs = tabs,
                        favorites = app.favorites,
                        onOpenSettings = { root = 2 },
                        onScanBarcode = { showScanner = true },
                    )
                    1 -> DealHistoryScreen(
                        dealStore = app.dealStore,
                        onOpenUrl = { url -> openInNewTab(url) },
                    )
                    else -> SettingsScreen(
                        store = app.dealStore,
                        onShowHelp = { showOnboarding = true },
                        onOpen = { url -> openInNewTab(url) },
                    )
                }
            }
            NavigationBar {
                NavigationBarItem(
                    selected = root == 0,
                    onClick = { root = 0 },
                    icon = { Icon(Icons.Outlined.Language, contentDescription = null) },
                    label = { Text(stringResource(R.string.tab_browse)) },
                )
                NavigationBarItem(
                    selected = root == 1,
                    onClick = { root = 1 },
                    icon = { BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                        Icon(Icons.Outlined.Payments, contentDescription = null)
                    } },
                    label = { Text(stringResource(R.string.tab_deals)) },
                )
                NavigationBarItem(
                    selected = root == 2,
                    onClick = { root = 2 },
                    icon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
                    label = { Text(stringResource(R.string.tab_settings)) },
                )
            }
        }
    }

    private fun finishOnboarding(result: String) {
        // apply writes to disk asynchronously, while showOnboarding below is cleared in memory at
        // once.
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean(ONBOARDING_KEY, true).apply()
        // Only report a close when onboarding is actually being shown.
        if (showOnboarding) Analytics.onboardingClosed(result)
        showOnboarding = false
    }

    /** Handles the scanner's answer; null is a cancelled scan. */
    private fun onScanned(code: String?) {
        showScanner = false
        if (code == null) return
        if (BarcodeCodes.isProductCode(code)) {
            tabs.searchByBarcode(code)
            root = 0
        } else {
            Toast.makeText(this, "商品のバーコードではありません", Toast.LENGTH_SHORT).show()
        }
    }

    /** Opens a URL in a fresh tab and routes to Browse. */
    private fun openInNewTab(url: String) {
        tabs.newTab(url)
        // Setting root recomposes AppRoot onto the browser, so the new tab is visible even when
        // the call comes from Deals or Settings.
        root = 0
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the activity's stored intent, so later getIntent calls see this one
        // rather than the launching intent.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Opens a web URL handed over by a `VIEW` or `SEND` intent from another app. The intent's
     * action is cleared once consumed so it is not handled twice.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // A VIEW intent is used only if its data is a web URL. A SEND intent tries the first web
        // URL in the text, then the first in the subject. Failing both, any non-blank trimmed
        // text, cut to 200 characters, goes through addressBarInput. So text with no URL, such as
        // a product name, still opens something. With no usable URL, the method returns before
        // touching any state.
        val url = when (intent.action) {
            Intent.ACTION_VIEW -> intent.dataString
                ?.takeIf { UrlUtils.isWebUrl(it) }
            Intent.ACTION_SEND -> {
                val shared = intent.getStringExtra(Intent.EXTRA_TEXT)
                UrlUtils.firstWebUrl(shared)
                    ?: UrlUtils.firstWebUrl(intent.getStringExtra(Intent.EXTRA_SUBJECT))
                    ?: shared?.trim()?.takeIf { it.isNotEmpty() }
                        ?.let { UrlUtils.addressBarInput(it.take(200)) }
            }
            else -> null
        } ?: return
        // A second handleIntent call on this same object finds no action and returns early.
        intent.action = null
        // onResume reads and clears this flag, so this open is not also reported as a "launch".
        openedFromShare = true
        Analytics.appOpen("share")
        Analytics.shareOpen(UrlUtils.host(url))
        // A shared URL skips onboarding.
        if (showOnboarding) {
            getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean(ONBOARDING_KEY, true).apply()
            showOnboarding = false
        }
        // A shared URL lands in a fresh tab — unless the selected tab is still an empty
        // start page, which is reused.
        val selected = tabs.selected
        // Only a selected tab that still shows its start page and has never loaded a URL counts as
        // empty. A tab showing the start page after visiting a site keeps its history and gets a
        // new tab beside it instead.
        if (selected != null && selected.showingStart && selected.url == null) {
            tabs.load(selected, url)
        } else {
            tabs.newTab(url)
        }
        root = 0
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the foreground, including after onNewIntent. A share
        // received while the activity was already running therefore also skips the "launch" event.
        tabs.onResume()
        // A share-driven open was already reported as such in handleIntent.
        if (openedFromShare) {
            openedFromShare = false
        } else {
            Analytics.appOpen("launch")
        }
    }

    override fun onPause() {
        // Tabs pause before super.onPause so they stop work while the activity is still fully
        // valid.
        tabs.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Tabs are destroyed before super.onDestroy, because TabManager holds this activity.
        tabs.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * This key is read and written in the "app" shared preferences file by onCreate,
         * finishOnboarding and handleIntent.
         */
        private const val ONBOARDING_KEY = "onboardingDone"
    }
}
