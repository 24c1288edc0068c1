/*
 * Two loading display modes, NORMAL and NONE, with no data or behaviour attached.
 */
package lv.sollevel.uilogic.components.content

enum class LoadingType {
    NORMAL,
    NONE
}
