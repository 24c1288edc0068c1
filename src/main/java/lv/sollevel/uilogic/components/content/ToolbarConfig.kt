/*
 * A toolbar's title and its actions; by default the title is empty and there are no actions.
 */
package lv.sollevel.uilogic.components.content

data class ToolbarConfig(
    val title: String = "",
    val actions: List<ToolbarAction> = emptyList()
)
