/*
 * Generates JavaScript text that gives injected scripts a promise-based messageHandlers object
 * backed by a native interface. webkitObjectExpr builds the handler map, and wrapBundle runs a
 * bundle with it bound as `webkit`. pageAgentScript adds page and run-once guards. resolveCall is
 * what native code evaluates to settle a pending promise by its id. The interface, token and
 * resolver names must be the same values on the native side.
 */
package com.evvedex.pricechecker.bridge

import org.json.JSONObject

/**
 * Builders for the JS snippets that connect injected scripts to the native bridge.
 */
object AndroidShim {

    /** JSON-quote a string for safe embedding into injected JS. */
    fun jsString(s: String): String = JSONObject.quote(s)

    /**
     * JS expression yielding `{ messageHandlers: ... }`; each handler's `postMessage`
     * posts to the native bridge and returns a Promise settled through [resolver].
     */
    fun webkitObjectExpr(iface: String, token: String, resolver: String, handlers: List<String>): String {
        // Each name is JSON-quoted, so ["a", "b"] becomes "a","b" inside a JS array literal, and
        // an empty list yields [].
        val names = handlers.joinToString(",") { jsString(it) }
        // Ids join a per-closure counter with the millisecond time. The resolver is defined only
        // if absent and cannot be overwritten. An undefined message is sent as null, and a
        // throwing bridge call removes its entry and rejects at once.
        return """
(function(){
  var bridge = window[${jsString(iface)}];
  var pending = {};
  var seq = 0;
  if (!window[${jsString(resolver)}]) {
    Object.defineProperty(window, ${jsString(resolver)}, {
      value: function(id, ok, value){
        var p = pending[id]; if (!p) return; delete pending[id];
        if (ok) p.resolve(value); else p.reject(new Error(String(value)));
      },
      enumerable: false, configurable: false, writable: false
    });
  }
  var mh = {};
  [$names].forEach(function(name){
    mh[name] = { postMessage: function(msg){
      return new Promise(function(resolve, reject){
        var id = String(++seq) + '_' + Date.now();
        pending[id] = { resolve: resolve, reject: reject };
        try { bridge.post(${jsString(token)}, name, id, JSON.stringify(msg === undefined ? null : msg)); }
        catch (e) { delete pending[id]; reject(e); }
      });
    }};
  });
  return { messageHandlers: mh };
})()
""".trimIndent()
    }

    /** Runs [bundleSource] with `webkit` bound to the value of [webkitExpr]. */
    fun wrapBundle(bundleSource: String, webkitExpr: String): String =
        "(function(webkit){\n$bundleSource\n;}).call(window, $webkitExpr);"

    /**
     * Wrap pageAgentSource so it runs once per top-level http(s) page, after the
     * DOM is ready, and only when the bridge interface is present.
     */
    fun pageAgentScript(pageAgentSource: String, iface: String, token: String, resolver: String): String {
        val body = wrapBundle(pageAgentSource, webkitObjectExpr(iface, token, resolver, listOf("pcBridge")))
        // The guard name includes the token, so a second injection with the same token into the
        // same page returns early.
        val guard = jsString("__pcAgent_" + token)
        // The body starts on DOMContentLoaded, or at once if parsing has finished. A thrown error
        // is logged and not rethrown.
        return """
(function(){
  if (window.top !== window) return;
  if (!/^https?:/.test(location.protocol)) return;
  if (window[$guard]) return;
  Object.defineProperty(window, $guard, { value: true, enumerable: false });
  if (!window[${jsString(iface)}]) return;
  var start = function(){ try {
$body
  } catch (e) { try { console.log('pcAgent failed', e); } catch (_) {} } };
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start, { once: true });
  else start();
})();
""".trimIndent()
    }

    /** Async reply script that resolves a pending id from the native side. */
    fun resolveCall(resolver: String, callId: String, ok: Boolean, valueJson: String): String =
        "window[${jsString(resolver)}] && window[${jsString(resolver)}](${jsString(callId)}, $ok, $valueJson);"
}
