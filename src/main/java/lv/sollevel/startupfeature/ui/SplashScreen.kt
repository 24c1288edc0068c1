/*
 * Shows the app name centred while the splash view model decides where to go, then navigates
 * there. The launched effect sends Initialize and then collects the view model's navigation
 * effects. It reduces either effect kind to a route string before navigating with the splash
 * removed from the back stack.
 */
package lv.sollevel.startupfeature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import lv.sollevel.resourceslogic.R
import lv.sollevel.uilogic.components.content.ContentScreen
import lv.sollevel.uilogic.components.content.ScreenNavigateAction
import lv.sollevel.uilogic.navigation.StartupScreens

@Composable
fun SplashScreen(navController: NavController, viewModel: SplashViewModel) {
    ContentScreen(navigatableAction = ScreenNavigateAction.NONE) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
            Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
        }
    }
    // Keyed on Unit, so the effect runs once while the screen stays in composition, and
    // recomposition does not send Initialize again.
    LaunchedEffect(Unit) {
        viewModel.setEvent(Event.Initialize)
        viewModel.effect.collect { effect ->
            // The splash leaves the back stack, so back from the next screen closes the app.
            val route = when (effect) {
                is Effect.Navigation.SwitchScreen -> effect.route
                is Effect.Navigation.SwitchModule -> effect.moduleRoute.route
            }
            // SwitchModule uses its moduleRoute's route, so both effect kinds navigate within this
            // same NavController.
            navController.navigate(route) {
                popUpTo(StartupScreens.Splash.screenRoute) { inclusive = true }
            }
        }
    }
}
