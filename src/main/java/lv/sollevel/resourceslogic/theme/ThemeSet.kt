/*
 * Groups both color schemes with typography and shapes, so ThemeManager can build a MaterialTheme
 * from one value.
 */
package lv.sollevel.resourceslogic.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography

data class ThemeSet(
    val isInDarkMode: Boolean,
    val lightColorScheme: ColorScheme,
    val darkColorScheme: ColorScheme,
    val typo: Typography,
    val shapes: Shapes
)
