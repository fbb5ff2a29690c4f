package com.evvedex.pricechecker.data

import kotlinx.serialization.Serializable

/** The whole strip + which tab was focused. */
@Serializable
data class SavedSession(
    val tabs: List<SavedTab> = emptyList(),
    val selected: Int = 0,
)
