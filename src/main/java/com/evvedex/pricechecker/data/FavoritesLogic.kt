/*
 * Pure list operations for favourite sites: each call takes the current list and returns a new or
 * the same list, so callers must keep the result. URLs are compared after normalizeUrl, which is
 * how add skips duplicates and removeByUrl finds its entries.
 */
package com.evvedex.pricechecker.data

import java.util.UUID

/**
 * Stateless add/edit/reorder logic for [FavoriteSite] lists. ID is injectable so
 * the logic can run without randomness.
 */
object FavoritesLogic {
    private val palette = listOf(
        0xFF0A7FA6, 0xFF7C3AED, 0xFF059669, 0xFFD97706,
        0xFFDB2777, 0xFF4B5563, 0xFF2563EB,
    )

    fun normalizeUrl(url: String): String =
        url.trim().substringBefore('#').trimEnd('/')

    fun contains(list: List<FavoriteSite>, url: String): Boolean {
        val t = normalizeUrl(url)
        return list.any { normalizeUrl(it.url) == t }
    }

    /** Appends; duplicate-by-URL is a no-op. */
    fun add(
        list: List<FavoriteSite>,
        name: String,
        url: String,
        id: String = UUID.randomUUID().toString(),
    ): List<FavoriteSite> {
        if (contains(list, url)) return list
        val title = name.trim().ifEmpty { UrlUtils.host(url).removePrefix("www.") }.take(40)
        val autoInitial = title.firstOrNull()?.toString() ?: "?"
        // Masking the sign bit keeps the index non-negative, so a given url always maps to the
        // same palette colour.
        val color = palette[(url.hashCode() and 0x7fffffff) % palette.size]
        val site = FavoriteSite(id, title, url, autoInitial, color, isDefault = false)
        return list + site
    }

    fun rename(list: List<FavoriteSite>, id: String, name: String): List<FavoriteSite> {
        val trimmed = name.trim().take(40)
        if (trimmed.isEmpty()) return list
        return list.map { f ->
            if (f.id != id) f else {
                val initial = if (f.isDefault) f.initial else trimmed.first().toString()
                f.copy(name = trimmed, initial = initial)
            }
        }
    }

    fun remove(list: List<FavoriteSite>, id: String): List<FavoriteSite> =
        list.filterNot { it.id == id }

    /** Find by URL then remove. */
    fun removeByUrl(list: List<FavoriteSite>, url: String): List<FavoriteSite> {
        val t = normalizeUrl(url)
        return list.filterNot { normalizeUrl(it.url) == t }
    }

    fun move(list: List<FavoriteSite>, from: Int, to: Int): List<FavoriteSite> {
        if (from !in list.indices || to !in list.indices || from == to) return list
        val m = list.toMutableList()
        // removeAt runs first, so `to` indexes the shortened list: moving 0 to 2 in [a, b, c]
        // gives [b, c, a].
        m.add(to, m.removeAt(from))
        return m
    }
}
