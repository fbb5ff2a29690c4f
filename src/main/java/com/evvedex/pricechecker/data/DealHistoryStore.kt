/*
 * Keeps deal history in memory as a StateFlow and mirrors every change to one JSON file in the
 * app's files directory. The file is read once at construction. Every change goes through save,
 * which updates the flow before writing. The write goes to a temporary file that is then renamed
 * over the real one.
 */
package com.evvedex.pricechecker.data

import android.content.Context
import com.evvedex.pricechecker.bridge.ExtractedProduct
import com.evvedex.pricechecker.bridge.SearchVerdict
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 価格変動追跡の永続化。
 * 件数制限のみの単一JSONファイル。
 */
class DealHistoryStore(context: Context) {
    private val file = File(context.filesDir, "deal_history.json")
    /**
     * Lets files containing fields unknown to DealRecord still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(DealRecord.serializer())

    private val _records = MutableStateFlow(load())
    val records: StateFlow<List<DealRecord>> = _records

    /**
     * Any read or parse failure, including a missing file on first run, starts the history empty.
     */
    private fun load(): List<DealRecord> = try {
        json.decodeFromString(serializer, file.readText())
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Saves from different threads run one at a time, so their file writes never interleave. The
     * changes that read the list first hold the same lock, so none is computed from a stale list.
     */
    @Synchronized
    private fun save(list: List<DealRecord>) {
        // The flow is updated before writing, so observers see the change even if the disk write
        // fails.
        _records.value = list
        try {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(serializer, list))
            tmp.renameTo(file)
        } catch (_: Throwable) {
            // 永続化失敗は握り潰す（メモリ上の状態は保持）
        }
    }

    /** より安い商品があれば記録して保存する。 */
    @Synchronized
    fun recordIfCheaper(verdict: SearchVerdict, page: ExtractedProduct) {
        // A null result from the logic means nothing is recorded and nothing is saved.
        val next = DealHistoryLogic.recordIfCheaper(_records.value, verdict, page) ?: return
        save(next)
    }

    @Synchronized
    fun markAllRead() {
        val cur = _records.value
        // Skips the rewrite when the list is empty or every record is already read.
        if (cur.isEmpty() || cur.none { !it.isRead }) return
        save(cur.map { it.copy(isRead = true) })
    }

    /**
     * An unknown id leaves the list unchanged, but it is still saved.
     */
    @Synchronized
    fun delete(id: String) = save(_records.value.filterNot { it.id == id })

    fun clear() = save(emptyList())
}
