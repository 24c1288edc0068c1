package lv.sollevel.webfeature.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.navigation.NavController
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.webbridge.config.WebViewConfig

/**
 * Carries out one of WebNavigationService's commands from the web screen: a native screen of the
 * NavHost (back to it where it is already on the back stack, the screens above it taken off), a
 * page of the web front end, an outside app for a link, or one step back (in the page's history
 * first, then in the NavHost).
 */
internal fun carryOut(
    command: NavigationCommand,
    navController: NavController,
    webView: WebView?,
    config: WebViewConfig
) {
    when (command) {
        is NavigationCommand.ToNative -> if (!navController.popBackStack(command.route, false)) navController.navigate(command.route)
        is NavigationCommand.ToWeb -> webView?.loadUrl(config.urlFor(command.path))
        is NavigationCommand.ToExternal -> navController.context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(command.route)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        NavigationCommand.Back -> if (webView?.canGoBack() == true) webView.goBack() else navController.popBackStack()
    }
}
