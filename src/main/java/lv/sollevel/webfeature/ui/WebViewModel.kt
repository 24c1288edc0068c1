package lv.sollevel.webfeature.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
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

    /** A page asked for while a native screen covered the WebView (a scanned offer): opened when it shows again. */
    private var pendingPath: String? = null
    private var shown = false

    init {
        viewModelScope.launch {
            navigation.filterIsInstance<NavigationCommand.ToWeb>().collect { if (!shown) pendingPath = it.path }
        }
    }

    /** Opens the web front end in [webView] (at its page [path], else its start) with the bridges in its page. */
    @SuppressLint("SetJavaScriptEnabled")
    fun attach(webView: WebView, path: String? = null) {
        shown = true
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        bridgeRegistry.register(onboardingBridge)
        webBridge.attach(webView, bridgeRegistry, viewModelScope)
        webView.loadUrl((pendingPath ?: path)?.let(webViewConfig::urlFor) ?: webViewConfig.startUrl)
        pendingPath = null
    }

    fun detach(webView: WebView) {
        shown = false
        webBridge.detach(webView)
    }
}
