/*
 * Sets Material3 corner radii of 4, 8 and 16 dp, while extraSmall and extraLarge keep the library
 * defaults.
 */
package lv.sollevel.resourceslogic.theme.values

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

object AppShapes {
    val shapes = Shapes(
        small = RoundedCornerShape(4.dp),
        medium = RoundedCornerShape(8.dp),
        large = RoundedCornerShape(16.dp)
    )
}
