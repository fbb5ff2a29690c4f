/*
 * Holds fixed ARGB colors shared by screens and widgets; savingsBg alone is translucent, for
 * background fills.
 */
package com.evvedex.pricechecker.ui

import androidx.compose.ui.graphics.Color

/** 画面やウィジェットで共通して使う色。 */
object PcColors {
    val brand = Color(0xFF0A7FA6)
    val savings = Color(0xFF15803D)
    val savingsBg = Color(0x2622C55E)
    val reference = Color(0xFF6B7280)
    val deal = Color(0xFFDC2626)
}
