/*
 * The search engine's answer for one product: the candidate offers, best first, and optional run
 * diagnostics. Missing fields decode to their defaults.
 */
package com.evvedex.pricechecker.bridge

import kotlinx.serialization.Serializable

@Serializable
data class SearchVerdict(
    val items: List<VerdictItem> = emptyList(),
    val diagnostics: VerdictDiagnostics? = null,
)
