/*
 * Wraps content in a MaterialTheme built from one ThemeSet held by a lazily created shared
 * ThemeManager. getInstance must run inside composition because it reads isSystemInDarkTheme, and
 * only its first call fills set. Theme then picks the light or dark scheme from its own darkTheme
 * argument and passes typography and shapes through unchanged.
 */
package lv.sollevel.resourceslogic.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import lv.sollevel.resourceslogic.theme.values.AppColors
import lv.sollevel.resourceslogic.theme.values.AppShapes
import lv.sollevel.resourceslogic.theme.values.AppTypography

class ThemeManager {

    /**
     * Only getInstance assigns this, so calling Theme on a manager built any other way throws
     * UninitializedPropertyAccessException.
     */
    lateinit var set: ThemeSet
        private set

    @Composable
    fun Theme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
        val colorScheme = if (darkTheme) set.darkColorScheme else set.lightColorScheme
        MaterialTheme(
            colorScheme = colorScheme,
            typography = set.typo,
            shapes = set.shapes,
            content = content
        )
    }

    companion object {
        private var instance: ThemeManager? = null

        @Composable
        fun getInstance(): ThemeManager {
            if (instance == null) {
                instance = ThemeManager().apply {
                    set = ThemeSet(
                        isInDarkMode = isSystemInDarkTheme(),
                        lightColorScheme = AppColors.lightColorScheme,
                        darkColorScheme = AppColors.darkColorScheme,
                        typo = AppTypography.typography,
                        shapes = AppShapes.shapes
                    )
                }
            }
            return instance!!
        }
    }
}
