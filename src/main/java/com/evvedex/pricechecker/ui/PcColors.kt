/*
 * Holds fixed ARGB colors shared by screens and widgets; SavingsBg alone is translucent, for
 * background fills.
 */
package com.evvedex.pricechecker.ui

import androidx.compose.ui.graphics.Color

/** 画面やウィジェットで共通して使う色。 */
object PcColors {
    val Brand = Color(0xFF0A7FA6)
    val Savings = Color(0xFF15803D)
    val SavingsBg = Color(0x2622C55E)
    val Reference = Color(0xFF6B7280)
    val Deal = Color(0xFFDC2626)
}
