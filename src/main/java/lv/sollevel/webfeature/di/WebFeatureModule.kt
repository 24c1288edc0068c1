package lv.sollevel.webfeature.di

import lv.sollevel.commonfeature.features.user.onboarding.OnboardingBridge
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.registry.BridgeRegistry
import lv.sollevel.webfeature.ui.WebViewModel
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.webfeature"]
)
@Module
class WebFeatureModule {

    @Single
    fun provideWebViewModel(
        webBridge: WebBridge,
        onboardingBridge: OnboardingBridge,
        bridgeRegistry: BridgeRegistry,
        webNavigationService: WebNavigationService,
        webViewConfig: WebViewConfig
    ): WebViewModel = WebViewModel(webBridge, onboardingBridge, bridgeRegistry, webNavigationService, webViewConfig)
}
