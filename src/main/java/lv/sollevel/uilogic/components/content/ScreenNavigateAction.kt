/*
 * Three navigation modes a screen can use: BACKABLE, CANCELABLE or NONE.
 */
package lv.sollevel.uilogic.components.content

enum class ScreenNavigateAction {
    BACKABLE,

    CANCELABLE,

    NONE
}
