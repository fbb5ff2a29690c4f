/*
 * Stand-in for the JavaScript engine of Android's WebView, which runs no script under Robolectric.
 * This Robolectric shadow runs the scripts that the app evaluates in Mozilla Rhino, one scope per
 * page with `window` as the scope itself, and exposes each added JavaScript interface as a global
 * holding its @JavascriptInterface methods. Scripts run on the main looper's next turn, as in a
 * WebView, and the callback gets the result as JSON. The page gets atob and console.log, as a
 * WebView's page has them. It has no DOM and loads no pages: a load only reports itself finished.
 */
package stubs

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.Base64
import org.mozilla.javascript.Context
import org.mozilla.javascript.LambdaFunction
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ScriptingWebViewShadow : ShadowWebView() {
    private val interfaces = linkedMapOf<String, Any>()
    private var scope: ScriptableObject? = null

    init {
        performSuccessfulPageLoadClientCallbacks()
    }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        interfaces[name] = obj
    }

    @Implementation
    override fun loadUrl(url: String?, headers: Map<String, String>?) {
        scope = null
        super.loadUrl(url, headers)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        scope = null
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Handler(Looper.getMainLooper()).post {
            val result = run(script)
            callback?.onReceiveValue(result)
        }
    }

    private fun run(script: String): String {
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ES6
            val page = scope ?: newScope(cx).also { scope = it }
            val value = cx.evaluateString(page, script, "webview", 1, null)
            val json = NativeJSON.stringify(cx, page, value, null, null)
            return if (json is String) json else "null"
        } catch (e: RhinoException) {
            Log.w(TAG, "script failed: ${e.details()} at line ${e.lineNumber()}")
            return "null"
        } finally {
            Context.exit()
        }
    }

    private fun newScope(cx: Context): ScriptableObject {
        val page = cx.initStandardObjects()
        page.put("window", page, page)
        page.put("atob", page, LambdaFunction(page, "atob", 1) { _, _, _, args ->
            String(Base64.getMimeDecoder().decode(Context.toString(args[0])), Charsets.ISO_8859_1)
        })
        val console = NativeObject()
        console.put("log", console, LambdaFunction(page, "log", 1) { _, _, _, args ->
            Log.i(TAG, args.joinToString(" ") { Context.toString(it) })
            Undefined.instance
        })
        page.put("console", page, console)
        for ((name, obj) in interfaces) page.put(name, page, exposed(page, obj))
        return page
    }

    /** A plain JS object holding only the interface's @JavascriptInterface methods. */
    private fun exposed(page: Scriptable, obj: Any): Scriptable {
        val target = NativeObject()
        for (method in obj.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }) {
            target.put(method.name, target, LambdaFunction(page, method.name, method.parameterCount) { _, _, _, args ->
                val params = method.parameterTypes.mapIndexed { i, type ->
                    val arg = args.getOrNull(i)
                    when {
                        arg == null || arg is Undefined -> null
                        type == String::class.java -> Context.toString(arg)
                        else -> Context.jsToJava(arg, type)
                    }
                }
                Context.javaToJS(method.invoke(obj, *params.toTypedArray()), page)
            })
        }
        return target
    }

    companion object {
        private const val TAG = "WebViewScript"
    }
}
