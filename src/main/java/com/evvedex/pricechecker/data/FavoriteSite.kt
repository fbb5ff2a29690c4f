/*
 * One serializable favourite site. isDefault marks built-in entries, which keep their initial when
 * renamed.
 */
package com.evvedex.pricechecker.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteSite(
    val id: String,
    val name: String,
    val url: String,
    val initial: String,
    /** ARGB, e.g. 0xFFE1306C */
    val color: Long,
    val isDefault: Boolean = false,
)
