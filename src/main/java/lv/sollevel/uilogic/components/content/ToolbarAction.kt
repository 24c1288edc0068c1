/*
 * One toolbar button: its icon, click callback, enabled flag, and an order value that defaults to
 * 100.
 */
package lv.sollevel.uilogic.components.content

import lv.sollevel.uilogic.components.IconData

data class ToolbarAction(
    val icon: IconData,
    val order: Int = 100,
    val onClick: () -> Unit,
    val enabled: Boolean = true
)
