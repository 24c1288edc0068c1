/*
 * Route of the dashboard screen, given only a name and no parameter placeholders.
 */
package lv.sollevel.uilogic.navigation

sealed class DashboardScreens {
    data object Dashboard :
        Screen(name = "DASHBOARD")
}
