package lv.sollevel.webfeature.router

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.remember
import androidx.core.os.BundleCompat
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import lv.sollevel.commonfeature.config.PresentationMode
import lv.sollevel.commonfeature.config.RequestUriConfig
import lv.sollevel.commonfeature.features.PresentationConfigStore
import lv.sollevel.uilogic.navigation.DashboardScreens
import lv.sollevel.uilogic.navigation.PresentationScreens
import lv.sollevel.webfeature.ui.WebScreen
import org.koin.androidx.compose.koinViewModel

/**
 * The web shell: the dashboard route, where native flows return to, shows the web front end.
 * (The FeatureWebGraphDestination form compiles, but the Compose compiler does not give a class
 * the composable invoke that composable() calls, so it fails when shown.)
 * The presentation request shows the front end's request page; a verifier's openid4vp URI comes as
 * its argument (a scanned code) or as the data of the VIEW intent that opened the app (a deep link,
 * the schemes the manifest names), while a proximity request was put in PresentationConfigStore.
 */
fun NavGraphBuilder.featureWebGraph(navController: NavController) {
    composable(DashboardScreens.Dashboard.screenRoute) { entry ->
        FeatureWebGraphRoute4(navController).invoke(this, entry)
    }
    composable(
        PresentationScreens.PresentationRequest.screenRoute,
        arguments = listOf(navArgument(REQUEST_URI_CONFIG) { type = NavType.StringType; nullable = true }),
        deepLinks = listOf(navDeepLink { action = Intent.ACTION_VIEW }),
    ) { entry ->
        remember(entry) {
            val args = entry.arguments ?: Bundle()
            val uri = args.getString(REQUEST_URI_CONFIG)
                ?: BundleCompat.getParcelable(args, NavController.KEY_DEEP_LINK_INTENT, Intent::class.java)
                    ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
            uri?.let { PresentationConfigStore.setConfig(RequestUriConfig(PresentationMode.OpenId4Vp(it))) }
        }
        WebScreen(navController, koinViewModel(), PRESENTATION_REQUEST_PAGE)
    }
}

private const val REQUEST_URI_CONFIG = "requestUriConfig"

/** The web front end's page that shows a presentation request (its data from PresentationBridge). */
private const val PRESENTATION_REQUEST_PAGE = "presentation-request"
