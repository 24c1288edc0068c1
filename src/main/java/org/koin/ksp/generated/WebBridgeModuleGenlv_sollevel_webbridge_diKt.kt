/*
 * Registers Koin singletons for the web bridge layer, all produced by one shared WebBridgeModule
 * instance: the WebViewConfig is built first, and the WebBridge is created from it. The
 * BridgeRegistry collects every BridgeProvider bound in any loaded module, so providers from other
 * modules such as the web feature module feed into it.
 */
package org.koin.ksp.generated

import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.di.WebBridgeModule
import lv.sollevel.webbridge.registry.BridgeProvider
import lv.sollevel.webbridge.registry.BridgeRegistry
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val lv_sollevel_webbridge_di_WebBridgeModule: Module = module {
	val moduleInstance = WebBridgeModule()
	single<WebViewConfig>() {  moduleInstance.provideWebViewConfig() } bind(WebViewConfig::class)
	single<WebBridge>() {  moduleInstance.provideWebBridge(get<WebViewConfig>()) } bind(WebBridge::class)
	// getAll gathers every BridgeProvider definition at the moment the registry is first resolved,
	// so providers must be declared in modules loaded alongside this one.
	single<BridgeRegistry>() {  moduleInstance.provideBridgeRegistry(getAll<BridgeProvider>()) } bind(BridgeRegistry::class)
}

/**
 * Exposes the same module value through the WebBridgeModule type, so callers can load it as
 * WebBridgeModule().module.
 */
public val WebBridgeModule.module: Module
	get() = lv_sollevel_webbridge_di_WebBridgeModule
