/*
 * Shows the web screen for a navigation destination by handing WebScreen the held NavController
 * and a WebViewModel provided by Koin.
 */
package lv.sollevel.webfeature.router

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import lv.sollevel.webfeature.ui.WebScreen
import lv.sollevel.webfeature.ui.WebViewModel
import org.koin.androidx.compose.koinViewModel

internal class WebRoute26(private val navController: NavController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Koin resolves the model through the current ViewModelStoreOwner, so recomposition reuses
        // one instance while that owner lives.
        val model = koinViewModel<WebViewModel>()
        WebScreen(navController, model)
    }
}
