/*
 * Keeps the favorites list in memory as a StateFlow seeded from disk at construction, and routes
 * every edit through a single transform-and-save path. Each public mutator passes a FavoritesLogic
 * call to update, which compares the result with the current list, publishes it, then serializes
 * the whole list back to the file.
 */
package com.evvedex.pricechecker.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Persisted, reorderable list of favorite sites, stored as a JSON file in app-internal storage.
 * Every mutation persists synchronously under the monitor: [update] is `@Synchronized` and each
 * disk write goes to a temp file (writeText then rename over the record). All list logic lives in
 * [FavoritesLogic]; this class is just persistence + exposure.
 */
class FavoritesStore(context: Context) {
    private val file = File(context.filesDir, "favorites.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(FavoriteSite.serializer())

    /**
     * Property initializers run in declaration order, so load here can rely on file, json and
     * serializer already being set.
     */
    private val _sites = MutableStateFlow(load())
    val sites: StateFlow<List<FavoriteSite>> = _sites

    private fun load(): List<FavoriteSite> {
        // A missing file or any read or parse failure yields Favorites.defaults instead of
        // throwing.
        if (!file.exists()) return Favorites.defaults
        return runCatching { json.decodeFromString(serializer, file.readText()) }
            .getOrDefault(Favorites.defaults)
    }

    /** Apply [transform] to the current list and persist — no write if nothing changed. */
    @Synchronized
    private fun update(transform: (List<FavoriteSite>) -> List<FavoriteSite>) {
        val next = transform(_sites.value)
        // List equality compares elements in order, so a transform that returns an equal list
        // skips both publishing and writing.
        if (next == _sites.value) return
        // The flow is updated before the write, and runCatching swallows write errors, so
        // collectors see the new list even if saving fails.
        _sites.value = next
        runCatching {
            // Write a temp file and rename it over the record so a partial write never
            // replaces the previous contents.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(serializer, next))
            tmp.renameTo(file)
        }
    }

    fun contains(url: String): Boolean = FavoritesLogic.contains(_sites.value, url)

    fun add(name: String, url: String) = update { FavoritesLogic.add(it, name, url) }

    fun rename(id: String, name: String) = update { FavoritesLogic.rename(it, id, name) }

    fun remove(id: String) = update { FavoritesLogic.remove(it, id) }

    /** Drop any favorite whose URL matches. */
    fun removeByUrl(url: String) = update { FavoritesLogic.removeByUrl(it, url) }

    fun move(from: Int, to: Int) = update { FavoritesLogic.move(it, from, to) }

    /**
     * Resetting goes through update as well, so resetting a list that already equals the defaults
     * writes nothing.
     */
    fun resetDefaults() = update { Favorites.defaults }
}
