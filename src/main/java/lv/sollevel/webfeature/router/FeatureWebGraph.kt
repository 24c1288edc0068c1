package lv.sollevel.webfeature.router

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.saveable.rememberSaveable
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
import lv.sollevel.webfeature.BuildConfig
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
        FeatureWebGraphDashboardRoute(navController).invoke(this, entry)
    }
    composable(
        PresentationScreens.PresentationRequest.screenRoute,
        arguments = listOf(navArgument(REQUEST_URI_CONFIG) { type = NavType.StringType; nullable = true }),
        deepLinks = OPENID4VP_SCHEMES.map { scheme -> navDeepLink { uriPattern = "$scheme://.*" } },
    ) { entry ->
        // Saved with the entry: back on it (from the success screen) the route does not take the URI again.
        rememberSaveable(entry) {
            val args = entry.arguments ?: Bundle()
            val uri = args.getString(REQUEST_URI_CONFIG)
                ?: BundleCompat.getParcelable(args, NavController.KEY_DEEP_LINK_INTENT, Intent::class.java)
                    ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
            uri?.let { PresentationConfigStore.setConfig(RequestUriConfig(PresentationMode.OpenId4Vp(it))) }
            true
        }
        WebScreen(navController, koinViewModel(), PRESENTATION_REQUEST_PAGE)
    }
}

private const val REQUEST_URI_CONFIG = "requestUriConfig"

/** The OpenID4VP schemes of the manifest's intent filter: the deep links the request route takes. */
private val OPENID4VP_SCHEMES = listOf(
    BuildConfig.OPENID4VP_SCHEME, BuildConfig.EUDI_OPENID4VP_SCHEME, BuildConfig.MDOC_OPENID4VP_SCHEME, BuildConfig.AV_OPENID4VP_SCHEME,
)

/** The web front end's page that shows a presentation request (its data from PresentationBridge). */
private const val PRESENTATION_REQUEST_PAGE = "presentation-request"
