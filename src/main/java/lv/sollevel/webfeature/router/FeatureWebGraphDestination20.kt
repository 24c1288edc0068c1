/*
 * Renders WebScreen as a navigation destination, pairing the held NavController with a
 * WebViewModel that Koin supplies whenever the destination composes.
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
 * Navigation destination that shows [WebScreen] with a Koin-provided [WebViewModel].
 */
internal class FeatureWebGraphDestination20(
    private val navController: NavController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Koin resolves this against the current ViewModelStoreOwner, so recomposition keeps
        // reusing one instance per back stack entry.
        val webModel = koinViewModel<WebViewModel>()
        WebScreen(navController, webModel)
    }
}
