package lv.sollevel.uilogic.components

import androidx.annotation.DrawableRes

/**
 * An icon drawable and what it says to accessibility services.
 */
data class IconData(
    @DrawableRes val resourceId: Int,
    val contentDescription: String? = null,
)
