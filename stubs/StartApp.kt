/*
 * The start command's device: Robolectric, Android's host here, runs MainActivity with the
 * stand-ins of this folder started (the WebView script shadow through robolectric.properties, the
 * Rakuten API stand-in here). `mvn -Pstart test -Dstart.args=<url or text>` hands the app a shared
 * URL (VIEW) or text (SEND); without it the app starts from the launcher. It prints the texts on
 * the screen and saves a screenshot at target/screenshot.png.
 */
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.evvedex.pricechecker.MainActivity
import com.evvedex.pricechecker.PriceCheckerApp
import com.evvedex.pricechecker.data.UrlUtils
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<PriceCheckerApp>()
        RakutenApiStub.pointEngineAt(app.storage)
        val shared = System.getProperty("start.args").orEmpty().trim()
        val intent = when {
            shared.isEmpty() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            UrlUtils.isWebUrl(shared) -> Intent(Intent.ACTION_VIEW, Uri.parse(shared))
            else -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)
        }.setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }

        val root = activity.window.decorView
        println("---- screen texts ----")
        texts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height}) ----")
    }

    /** The texts of every Compose node on the screen, in drawing order. */
    private fun texts(view: View): List<String> {
        val out = mutableListOf<String>()
        if (view is RootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is ViewGroup) for (i in 0 until view.childCount) out += texts(view.getChildAt(i))
        return out
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        node.children.forEach { collect(it, out) }
    }
}
