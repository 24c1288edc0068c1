/*
 * Defines the app's light and dark Material3 color schemes with every role set explicitly, plus
 * two extra colors outside ColorScheme. ThemeManager puts both schemes in its ThemeSet, and Theme
 * picks one per call.
 */
package lv.sollevel.resourceslogic.theme.values

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

object AppColors {
    /**
     * Each on-role is the content color for its matching role. In this scheme primaryContainer
     * equals background and surfaceTint equals primary, so changing primary or background means
     * updating those as well.
     */
    val lightColorScheme = ColorScheme(
        primary = Color(0xFF004AD7),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFEEEAE3),
        onPrimaryContainer = Color(0xFF001E2F),
        inversePrimary = Color(0xFFCCE5FF),
        secondary = Color(0xFF008752),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFDFF5E8),
        onSecondaryContainer = Color(0xFF00391D),
        tertiary = Color(0xFFE6E1E6),
        onTertiary = Color(0xFF49454F),
        tertiaryContainer = Color(0xFFF7F5F7),
        onTertiaryContainer = Color(0xFF1D192B),
        background = Color(0xFFEEEAE3),
        onBackground = Color(0xFF1D1D1F),
        surface = Color(0xFFE3E0DA),
        onSurface = Color(0xFF1D1D1F),
        surfaceVariant = Color(0xFFEAE6E1),
        onSurfaceVariant = Color(0xFF49454F),
        surfaceTint = Color(0xFF004AD7),
        inverseSurface = Color(0xFF313033),
        inverseOnSurface = Color(0xFFF4EFF4),
        error = Color(0xFFB3261E),
        onError = Color.White,
        errorContainer = Color(0xFFF9DEDC),
        onErrorContainer = Color(0xFF410E0B),
        outline = Color(0xFF79747E),
        outlineVariant = Color(0xFFCAC4D0),
        scrim = Color(0xFF000000)
    )

    /**
     * Primary, tertiary and surfaceTint share one value here, primaryContainer again equals
     * background, and inversePrimary is the same as in the light scheme.
     */
    val darkColorScheme = ColorScheme(
        primary = Color(0xFF74AEFF),
        onPrimary = Color.Black,
        primaryContainer = Color(0xFF292826),
        onPrimaryContainer = Color(0xFFCCE5FF),
        inversePrimary = Color(0xFFCCE5FF),
        secondary = Color(0xFFE3DFD6),
        onSecondary = Color.Black,
        secondaryContainer = Color(0xFF7B7B6C),
        onSecondaryContainer = Color(0xFFDFF5E8),
        tertiary = Color(0xFF74AEFF),
        onTertiary = Color(0xFF5C5A4E),
        tertiaryContainer = Color(0xFF3C3936),
        onTertiaryContainer = Color(0xFFE3DFD6),
        background = Color(0xFF292826),
        onBackground = Color(0xFFE3DFD6),
        surface = Color(0xFF3C3936),
        onSurface = Color(0xFFE3DFD6),
        surfaceVariant = Color(0xFF514E4B),
        onSurfaceVariant = Color(0xFFCAC4D0),
        surfaceTint = Color(0xFF74AEFF),
        inverseSurface = Color(0xFFE6E1E5),
        inverseOnSurface = Color(0xFF1C1B1F),
        error = Color(0xFFF2B8B5),
        onError = Color(0xFF601410),
        errorContainer = Color(0xFF8C1D18),
        onErrorContainer = Color(0xFFF9DEDC),
        outline = Color(0xFF938F99),
        outlineVariant = Color(0xFF49454F),
        scrim = Color(0xFF000000)
    )

    /**
     * This is not part of ColorScheme, so callers read it from AppColors directly rather than from
     * MaterialTheme.colorScheme. It matches the light scheme's secondary value.
     */
    val success: Color = Color(0xFF008752)

    /**
     * Same value as the light scheme's onBackground and onSurface, and it does not switch with
     * dark mode.
     */
    val textPrimaryDark: Color = Color(0xFF1D1D1F)
}
