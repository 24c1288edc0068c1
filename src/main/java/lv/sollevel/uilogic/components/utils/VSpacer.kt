/*
 * Fixed-height vertical spacers for Compose layouts: Medium is 16 dp and ExtraLarge is 32 dp.
 */
package lv.sollevel.uilogic.components.utils

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Vertical gaps of the app's spacing scale.
 */
object VSpacer {
    @Composable
    fun Medium() = Spacer(Modifier.height(16.dp))

    @Composable
    fun ExtraLarge() = Spacer(Modifier.height(32.dp))
}
