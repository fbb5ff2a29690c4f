/*
 * Provides yen formatting, with digit grouping from the default locale, and the app theme. The
 * theme picks a dark or light Material 3 color scheme from the system setting and wraps content in
 * MaterialTheme.
 */
package com.evvedex.pricechecker.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** ¥1,234 style formatting. */
fun yen(v: Int): String = "¥" + String.format("%,d", v)

@Composable
fun PriceCheckerTheme(content: @Composable () -> Unit) {
    // Read during composition, so a change to the system dark-mode setting triggers recomposition
    // with the other scheme.
    val dark = isSystemInDarkTheme()
    val scheme =
        if (dark) {
            // Only primary and secondary are overridden; every other color role keeps the
            // darkColorScheme default.
            darkColorScheme(primary = Color(0xFF6CC7E6), secondary = Color(0xFF9CA3AF))
        } else {
            // The light scheme takes its primary color from PcColors.brand and sets explicit
            // background and surface colors.
            lightColorScheme(
                primary = PcColors.brand,
                onPrimary = Color.White,
                primaryContainer = Color(0xFFDDF1F8),
                onPrimaryContainer = Color(0xFF053B4D),
                secondary = Color(0xFF4B5563),
                background = Color(0xFFF7F7F8),
                surface = Color.White,
                surfaceVariant = Color(0xFFF1F1F3)
            )
        }
    MaterialTheme(colorScheme = scheme, content = content)
}
