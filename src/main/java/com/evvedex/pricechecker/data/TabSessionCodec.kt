/*
 * Serializes the tab strip to JSON and restores it defensively: decode returns null for blank,
 * unparseable or tab-less input, and otherwise a session with cleaned tabs and an in-range
 * selection.
 */
package com.evvedex.pricechecker.data

import kotlinx.serialization.json.Json

object TabSessionCodec {
    const val MAX_TABS = 6

    private val json = Json { ignoreUnknownKeys = true }

    fun encode(s: SavedSession): String = json.encodeToString(SavedSession.serializer(), s)

    fun decode(text: String?): SavedSession? {
        if (text.isNullOrBlank()) return null
        val raw = runCatching { json.decodeFromString(SavedSession.serializer(), text) }.getOrNull()
            ?: return null
        // Reset any tab whose URL fails the web-URL check to its start page rather than
        // failing the restore.
        val tabs = raw.tabs.map { tab ->
            if (tab.url != null && !UrlUtils.isWebUrl(tab.url)) {
                SavedTab(url = null, title = "", showingStart = true)
            } else {
                tab
            }
        }.takeLast(MAX_TABS) // keep the most-recent MAX_TABS
        if (tabs.isEmpty()) return null
        // The index shifts by the tabs dropped from the front. For example, selected 9 with three
        // tabs becomes 2, and -1 becomes 0.
        val selected = raw.selected - (raw.tabs.size - tabs.size)
        return SavedSession(tabs = tabs, selected = selected.coerceIn(0, tabs.lastIndex))
    }
}
