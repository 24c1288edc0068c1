/*
 * Wires the web feature into Koin. A single BridgeProvider is built from twenty-one services
 * declared in other modules. The BridgeRegistry from the web bridge module picks it up through
 * getAll. WebViewModel is then defined from the bridge, the onboarding bridge, the registry,
 * navigation and the web view config. Both definitions need the web bridge module and the modules
 * that supply those services to be loaded together. Every dependency is looked up by type only
 * when the definition is first requested.
 */
package org.koin.ksp.generated

import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.commonfeature.features.biometric.BiometricInteractor
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingBridge
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingCoordinator
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingInteractor
import lv.sollevel.commonfeature.features.wallet.WalletInteractor
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.dashboard.interactor.DashboardInteractor
import lv.sollevel.issuancefeature.ui.document.add.AddDocumentInteractor
import lv.sollevel.issuancefeature.ui.document.details.DocumentDetailsInteractor
import lv.sollevel.issuancefeature.ui.document.offer.DocumentOfferInteractor
import lv.sollevel.issuancefeature.ui.success.SuccessInteractor
import lv.sollevel.presentationfeature.interactor.PaymentPresentationInteractor
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.signfeature.interactor.EParakstIdentitiesInteractor
import lv.sollevel.signfeature.interactor.SignDocumentInteractor
import lv.sollevel.signfeature.util.FilePickerHelper
import lv.sollevel.transactionsfeature.ui.TransactionsInteractor
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.uilogic.serializer.UiSerializer
import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.registry.BridgeProvider
import lv.sollevel.webbridge.registry.BridgeRegistry
import lv.sollevel.webfeature.di.WebFeatureModule
import lv.sollevel.webfeature.ui.WebViewModel
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * One WebFeatureModule instance is created when this module value is initialised and is shared by
 * every definition below.
 */
public val lv_sollevel_webfeature_di_WebFeatureModule: Module = module {
	val moduleInstance = WebFeatureModule()
	// Arguments are resolved by type in the order provideBridgeProvider declares them. A missing
	// definition for any of the twenty-one types makes resolution fail when the provider is first
	// requested.
	single<BridgeProvider>() {  moduleInstance.provideBridgeProvider(get<WebNavigationService>(), get<SuccessInteractor>(), get<ResourceProvider>(), get<OnboardingInteractor>(), get<DashboardInteractor>(),
			get<DocumentDetailsInteractor>(), get<AddDocumentInteractor>(), get<UiSerializer>(), get<BiometricInteractor>(), get<DocumentOfferInteractor>(), get<WalletCoreDocumentsController>(),
			get<DeviceAuthenticationInteractor>(), get<TransactionsInteractor>(), get<AuthService>(), get<OnboardingCoordinator>(), get<WalletInteractor>(), get<PrefKeys>(),
			get<SignDocumentInteractor>(), get<FilePickerHelper>(), get<EParakstIdentitiesInteractor>(), get<PaymentPresentationInteractor>()) } bind(BridgeProvider::class)
	// The BridgeRegistry injected here is the one built in the web bridge module, so it holds this
	// module's BridgeProvider.
	single<WebViewModel>() {  moduleInstance.provideWebViewModel(get<WebBridge>(), get<OnboardingBridge>(), get<BridgeRegistry>(), get<WebNavigationService>(), get<WebViewConfig>()) } bind(WebViewModel::class)
	// Calls the WebViewModel constructor directly and lets Koin infer each of its five parameter
	// types from the constructor signature.
	factory<WebViewModel>() {  WebViewModel(get(),get(),get(),get(),get()) }
}

/**
 * Gives WebFeatureModule the same module accessor pattern as the bridge module, returning the
 * value defined above.
 */
public val WebFeatureModule.module: Module
	get() = lv_sollevel_webfeature_di_WebFeatureModule
