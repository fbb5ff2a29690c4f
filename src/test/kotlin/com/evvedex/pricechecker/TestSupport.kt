/*
 * Shared test setup: the app as a first run left it (onboarding done) with the engine pointed at
 * the Rakuten API stand-in, the activity's tab manager, and a bounded wait on the main looper.
 */
package com.evvedex.pricechecker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evvedex.pricechecker.browser.TabManager
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import stubs.RakutenApiStub

val testApp: PriceCheckerApp get() = ApplicationProvider.getApplicationContext()

/** Points the engine at the stand-in and, unless [fresh], marks onboarding as done. */
class AppRule(private val fresh: Boolean = false) : ExternalResource() {
    override fun before() {
        RakutenApiStub.pointEngineAt(testApp.storage)
        if (!fresh) {
            testApp.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("onboardingDone", true).commit()
        }
    }
}

/** The activity's own TabManager. */
val MainActivity.tabManager: TabManager
    get() = MainActivity::class.java.getDeclaredField("tabs").apply { isAccessible = true }.get(this) as TabManager

/** Runs the main looper until [done] holds, for at most about five seconds. */
fun awaitMain(done: () -> Boolean) {
    repeat(500) {
        if (done()) return
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    if (!done()) fail("condition not reached")
}
