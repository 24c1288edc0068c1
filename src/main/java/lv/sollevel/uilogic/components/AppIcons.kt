package lv.sollevel.uilogic.components

import lv.sollevel.resourceslogic.R

/**
 * Drawable ids of the icons the screens show.
 */
object AppIcons {
    val error: Int = R.drawable.ic_warning
}
