/*
 * Draws a drawable resource as a Material3 Icon. The default tint, Color.Unspecified, leaves the
 * drawable's own colours untouched, and a null content description marks the icon as decorative
 * for accessibility.
 */
package lv.sollevel.uilogic.components.wrap

import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

@Composable
fun WrapIcon(
    @DrawableRes iconResId: Int,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    contentDescription: String? = null,
) {
    Icon(
        painter = painterResource(iconResId),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}
