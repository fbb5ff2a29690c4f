/*
 * Holds optional run timing and site counts, each null when not reported.
 */
package com.evvedex.pricechecker.bridge

import kotlinx.serialization.Serializable

@Serializable
data class VerdictDiagnostics(
    val elapsedMs: Int? = null,
    val sitesSearched: Int? = null,
    val sitesFailed: Int? = null,
)
