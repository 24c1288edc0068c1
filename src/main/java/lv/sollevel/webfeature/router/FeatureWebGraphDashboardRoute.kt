/*
 * Shows the web screen as a navigation destination, passing it the NavController held since
 * construction and a WebViewModel resolved through Koin.
 */
package lv.sollevel.webfeature.router

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import lv.sollevel.webfeature.ui.WebScreen
import lv.sollevel.webfeature.ui.WebViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * Navigation destination content that shows the web screen
 * with a Koin-provided [WebViewModel].
 */
internal class FeatureWebGraphDashboardRoute(
    private val navController: NavController
) {

    /**
     * The parameters fit a destination content lambda, but neither the scope nor the back stack
     * entry is read.
     */
    @Composable
    fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        // koinViewModel binds the instance to the current ViewModelStoreOwner, so recomposition
        // reuses it rather than creating another.
        WebScreen(
            navController = navController,
            viewModel = koinViewModel<WebViewModel>()
        )
    }
}
