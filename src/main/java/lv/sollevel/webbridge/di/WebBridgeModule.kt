/*
 * Koin module for the web bridge. It scans the bridge package and provides one shared
 * WebViewConfig with its defaults, one WebBridge built on that config, and one BridgeRegistry
 * filled from the BridgeProvider list that Koin injects.
 */
package lv.sollevel.webbridge.di

import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.registry.BridgeProvider
import lv.sollevel.webbridge.registry.BridgeRegistry
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.webbridge"]
)
@Module
class WebBridgeModule {

    @Single
    fun provideWebViewConfig(): WebViewConfig = WebViewConfig()

    @Single
    fun provideWebBridge(webViewConfig: WebViewConfig): WebBridge = WebBridge(webViewConfig)

    /**
     * As a single, the registry reads its providers once. When two bridges claim the same action,
     * the one registered later in the list takes it over.
     */
    @Single
    fun provideBridgeRegistry(providers: List<BridgeProvider>): BridgeRegistry = BridgeRegistry(providers)
}
