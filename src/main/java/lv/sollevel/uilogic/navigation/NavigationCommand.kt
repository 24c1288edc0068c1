/*
 * Closed set of navigation requests: native and external carry a route, web carries a path, and
 * Back carries nothing.
 */
package lv.sollevel.uilogic.navigation

sealed class NavigationCommand {
    data class ToNative(val route: String) : NavigationCommand()
    data class ToWeb(val path: String) : NavigationCommand()
    data class ToExternal(val route: String) : NavigationCommand()
    data object Back : NavigationCommand()
}
