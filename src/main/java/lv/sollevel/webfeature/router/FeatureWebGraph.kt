package lv.sollevel.webfeature.router

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import lv.sollevel.uilogic.navigation.DashboardScreens

/**
 * The web shell: the dashboard route, where native flows return to, shows the web front end.
 * (The FeatureWebGraphDestination form compiles, but the Compose compiler does not give a class
 * the composable invoke that composable() calls, so it fails when shown.)
 */
fun NavGraphBuilder.featureWebGraph(navController: NavController) {
    composable(DashboardScreens.Dashboard.screenRoute) { entry ->
        FeatureWebGraphRoute4(navController).invoke(this, entry)
    }
}
