package lv.sollevel.webfeature.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController

/**
 * The web front end in a WebView (opened at its page [path], else at its start), with the bridges in
 * its page; the navigation commands the bridges give are carried out here.
 */
@Composable
fun WebScreen(navController: NavController, viewModel: WebViewModel, path: String? = null) {
    val context = LocalContext.current
    val webView = remember { WebView(context).also { viewModel.attach(it, path) } }

    LaunchedEffect(viewModel) {
        viewModel.navigation.collect { carryOut(it, navController, webView, viewModel.webViewConfig) }
    }
    DisposableEffect(webView) {
        onDispose { viewModel.detach(webView) }
    }
    AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
}
