/*
 * Registers the common module's nested navigation graph, whose entry point is the biometric
 * screen. Each destination reads one string argument from its back stack entry, using an empty
 * string when it is missing. That string goes to a Koin-created view model as its creation
 * parameter, and the shared NavController goes to the screen for further navigation. Three
 * destinations can also be opened through deep links on a custom URI scheme. The security error
 * screen instead receives a reason string and closes the hosting activity on exit.
 */
package lv.sollevel.commonfeature.router

import android.app.Activity
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import lv.sollevel.commonfeature.features.biometric.BiometricScreen
import lv.sollevel.commonfeature.features.biometric.BiometricUiConfig
import lv.sollevel.commonfeature.features.presentation_qr.PresentationQrScreen
import lv.sollevel.commonfeature.features.presentation_qr.PresentationQrUiConfig
import lv.sollevel.commonfeature.features.qr_scan.QrScanScreen
import lv.sollevel.commonfeature.features.qr_scan.QrScanUiConfig
import lv.sollevel.commonfeature.features.security.SecurityErrorScreen
import lv.sollevel.commonfeature.features.success.SuccessScreen
import lv.sollevel.commonfeature.features.success.SuccessUIConfig
import lv.sollevel.uilogic.navigation.CommonScreens
import lv.sollevel.uilogic.navigation.ModuleRoute
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Declared as an extension on NavGraphBuilder, so it must be called from within a navigation graph
 * builder such as a NavHost. Every screen except the security error one receives the given
 * controller.
 */
fun NavGraphBuilder.featureCommonGraph(navController: NavController) {
    // Navigating to the module route lands on the biometric destination, because it is the start
    // destination.
    navigation(
        startDestination = CommonScreens.Biometric.screenRoute,
        route = ModuleRoute.CommonModule.route
    ) {
        composable(
            CommonScreens.Biometric.screenRoute,
            deepLinks = listOf(
                navDeepLink { uriPattern = "nobid.lv://${CommonScreens.Biometric.screenRoute}" }),
            arguments = listOf(
                navArgument(BiometricUiConfig.Parser.serializedKeyName) {
                    type = NavType.StringType
                    // The empty default makes the argument optional, so the route and the deep
                    // link can match without it.
                    defaultValue = ""
                }
            )
        ) { entry ->
            BiometricScreen(
                navController,
                koinViewModel {
                    // The serialized config string becomes the view model's creation parameter.
                    // koinViewModel scopes the instance to this back stack entry, so it is not
                    // recreated on recomposition.
                    parametersOf(
                        entry.arguments?.getString(BiometricUiConfig.Parser.serializedKeyName)
                            .orEmpty()
                    )
                }
            )
        }
        // Follows the biometric destination's pattern: an optional string argument, a deep link,
        // and the config string passed to the view model.
        composable(
            CommonScreens.Success.screenRoute,
            deepLinks = listOf(
                navDeepLink { uriPattern = "nobid.lv://${CommonScreens.Success.screenRoute}" }),
            arguments = listOf(
                navArgument(SuccessUIConfig.Parser.serializedKeyName) {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { entry ->
            SuccessScreen(
                navController,
                koinViewModel {
                    parametersOf(
                        entry.arguments?.getString(SuccessUIConfig.Parser.serializedKeyName)
                            .orEmpty()
                    )
                }
            )
        }
        composable(
            CommonScreens.QrScan.screenRoute,
            deepLinks = listOf(
                navDeepLink { uriPattern = "nobid.lv://${CommonScreens.QrScan.screenRoute}" }),
            arguments = listOf(
                navArgument(QrScanUiConfig.Parser.serializedKeyName) {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { entry ->
            QrScanScreen(
                navController,
                koinViewModel {
                    parametersOf(
                        entry.arguments?.getString(QrScanUiConfig.Parser.serializedKeyName)
                            .orEmpty()
                    )
                }
            )
        }
        // Unlike the three destinations above, this one registers no deep link, and its argument
        // declares no default value.
        composable(
            CommonScreens.PresentationQr.screenRoute,
            arguments = listOf(
                navArgument(PresentationQrUiConfig.Parser.serializedKeyName) {
                    type = NavType.StringType
                }
            )
        ) { entry ->
            PresentationQrScreen(
                navController,
                koinViewModel {
                    parametersOf(
                        entry.arguments?.getString(PresentationQrUiConfig.Parser.serializedKeyName)
                            .orEmpty()
                    )
                }
            )
        }
        // The reason argument is read by its literal key and becomes an empty string when it is
        // absent.
        composable(
            route = CommonScreens.SecurityError.screenRoute,
            arguments = listOf(navArgument("reason") { type = NavType.StringType }),
        ) { backStackEntry ->
            val reason = backStackEntry.arguments?.getString("reason") ?: ""
            // Because of the safe cast, exiting does nothing when the controller's context is not
            // an Activity.
            SecurityErrorScreen(reason = reason, onExit = {
                val activity = navController.context as? Activity
                activity?.finish()
            })
        }
    }
}
