/*
 * Builds the process-wide storage shim, engine, deal history and favorites once in onCreate, right
 * after analytics setup. The engine receives that same storage instance plus a new native fetch
 * proxy.
 */
package com.evvedex.pricechecker

import android.app.Application
import com.evvedex.pricechecker.bridge.EngineController
import com.evvedex.pricechecker.bridge.NativeFetchProxy
import com.evvedex.pricechecker.bridge.StorageShim
import com.evvedex.pricechecker.data.DealHistoryStore
import com.evvedex.pricechecker.data.FavoritesStore

/**
 * Process-wide instances of storage, engine, deal history and favorites.
 */
class PriceCheckerApp : Application() {
    /**
     * Reading any of these before onCreate assigns it throws UninitializedPropertyAccessException,
     * and only this class can assign them.
     */
    lateinit var storage: StorageShim
        private set
    lateinit var engine: EngineController
        private set
    lateinit var dealStore: DealHistoryStore
        private set
    lateinit var favorites: FavoritesStore
        private set

    override fun onCreate() {
        super.onCreate()
        Analytics.init(this)
        storage = StorageShim(this)
        // Must come after the storage assignment, because the engine takes that instance.
        engine = EngineController(this, NativeFetchProxy(), storage)
        dealStore = DealHistoryStore(this)
        favorites = FavoritesStore(this)
    }
}
