package lv.sollevel.webfeature.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharedFlow
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingBridge
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.registry.BridgeRegistry

/**
 * Joins the web screen's WebView to the bridges: the page's requests go to the feature bridges of
 * [bridgeRegistry] and to [onboardingBridge], and the screen carries out [navigation].
 */
class WebViewModel(
    private val webBridge: WebBridge,
    private val onboardingBridge: OnboardingBridge,
    private val bridgeRegistry: BridgeRegistry,
    webNavigationService: WebNavigationService,
    val webViewConfig: WebViewConfig
) : ViewModel() {

    val navigation: SharedFlow<NavigationCommand> = webNavigationService.navigation

    /** Opens the web front end in [webView] (at its page [path], else its start) with the bridges in its page. */
    @SuppressLint("SetJavaScriptEnabled")
    fun attach(webView: WebView, path: String? = null) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        bridgeRegistry.register(onboardingBridge)
        webBridge.attach(webView, bridgeRegistry, viewModelScope)
        webView.loadUrl(path?.let(webViewConfig::urlFor) ?: webViewConfig.startUrl)
    }

    fun detach(webView: WebView) = webBridge.detach(webView)
}
