/*
 * Keeps key/value pairs as JSON text strings in one preference file, with get, set and remove each
 * taking a JSON payload string. set serializes each item into its own preference entry, and get
 * parses those entries back into one JSON object reply. get and remove share keysOf to read the
 * payload's "keys" array. Each call batches its writes in one editor and commits them with apply.
 */
package com.evvedex.pricechecker.bridge

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Local stand-in for `chrome.storage`, backed by the private SharedPreferences
 * file `pcChromeStorage`. Each value is stored as its JSON text (object,
 * array, string, number, bool, or null).
 */
class StorageShim(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pcChromeStorage", Context.MODE_PRIVATE)

    /** `get(["key", ...])` -> `{key: parsedValue, ...}` (only keys present). */
    fun get(payloadJson: String): String {
        val keys = keysOf(payloadJson)
        val out = JSONObject()
        for (key in keys) {
            // Keys with no stored entry are skipped, so they are absent from the reply.
            val raw = prefs.getString(key, null) ?: continue
            // If a stored text fails to parse, only that key is left out and the others are still
            // returned.
            runCatching { out.put(key, JSONTokener(raw).nextValue()) }
        }
        return out.toString()
    }

    /** `set({key: value, ...})` — stores each value's JSON text. */
    fun set(payloadJson: String) {
        // A payload that is not a JSON object or has no "items" object makes set do nothing.
        val items = runCatching { JSONObject(payloadJson).optJSONObject("items") }.getOrNull()
            ?: return
        val editor = prefs.edit()
        for (key in items.keys()) {
            val value = items.opt(key)
            // The string "abc" is stored as "\"abc\"" and the number 5 as "5", so get parses each
            // back to its original type.
            editor.putString(key, toJsonText(value))
        }
        editor.apply()
    }

    /** `remove([key, ...])`. */
    fun remove(payloadJson: String) {
        val editor = prefs.edit()
        for (key in keysOf(payloadJson)) {
            editor.remove(key)
        }
        editor.apply()
    }

    private fun keysOf(payloadJson: String): List<String> {
        val array = runCatching { JSONObject(payloadJson).optJSONArray("keys") }.getOrNull()
            ?: return emptyList()
        // Entries are read with optString, so a number 3 becomes the key "3", and empty keys are
        // dropped.
        return (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotEmpty() } }
    }

    /**
     * JSON-serializes a value parsed by org.json: JSONObject/JSONArray use
     * their `toString()`, null and JSONObject.NULL give "null", strings are
     * quoted with `JSONObject.quote`, other values use `toString()`.
     */
    private fun toJsonText(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject, is JSONArray -> value.toString()
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}
