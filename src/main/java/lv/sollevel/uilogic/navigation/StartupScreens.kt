/*
 * Groups startup screens; Splash extends Screen, not this sealed class.
 */
package lv.sollevel.uilogic.navigation

sealed class StartupScreens {
    data object Splash :
        Screen(name = "SPLASH")
}
