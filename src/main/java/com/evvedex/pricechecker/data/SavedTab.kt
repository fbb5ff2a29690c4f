package com.evvedex.pricechecker.data

import kotlinx.serialization.Serializable

/** One tab's restorable state — same fields TabSessionCodec decodes back into a tab. */
@Serializable
data class SavedTab(
    val url: String? = null,
    val title: String = "",
    val showingStart: Boolean = true,
)
