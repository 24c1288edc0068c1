/*
 * Registers the common feature layer with Koin in one module: factory definitions for the
 * interactors and the onboarding bridge, and view-model definitions for four screens. Each
 * definition builds its object from dependencies fetched with get, and these are looked up only
 * when that object is requested. So the order of definitions carries no meaning, and a missing
 * dependency fails at request time rather than when the module loads. Interactors are rebuilt on
 * every request, so this module shares no state between their users. Callers reach the module
 * through the extension property on CommonModule and load it into the Koin application.
 */
package org.koin.ksp.generated

import lv.sollevel.authlogic.controller.auth.BiometricAuthController
import lv.sollevel.authlogic.controller.auth.DeviceAuthController
import lv.sollevel.authlogic.controller.auth.OnboardingStorageController
import lv.sollevel.authlogic.controller.storage.BiometryStorageController
import lv.sollevel.authlogic.controller.storage.PinStorageController
import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.PrefsController
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.commonfeature.di.CommonModule
import lv.sollevel.commonfeature.di.provideBiometricInteractor
import lv.sollevel.commonfeature.di.provideDeviceAuthenticationInteractor
import lv.sollevel.commonfeature.di.provideOnboardingBridge
import lv.sollevel.commonfeature.di.provideQrScanInteractor
import lv.sollevel.commonfeature.di.provideSecurityInteractor
import lv.sollevel.commonfeature.di.provideWalletInteractor
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.commonfeature.features.biometric.BiometricInteractor
import lv.sollevel.commonfeature.features.biometric.BiometricViewModel
import lv.sollevel.commonfeature.features.presentation_qr.PresentationQrViewModel
import lv.sollevel.commonfeature.features.qr_scan.QrScanInteractor
import lv.sollevel.commonfeature.features.qr_scan.QrScanViewModel
import lv.sollevel.commonfeature.features.success.SuccessViewModel
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingBridge
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingCoordinator
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingInteractor
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingInteractorImpl
import lv.sollevel.commonfeature.features.wallet.WalletInteractor
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.security.SecurityInteractor
import lv.sollevel.networklogic.api.attestation.AttestationApiClient
import lv.sollevel.networklogic.api.user.UserApiClient
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.networklogic.session.SessionManager
import lv.sollevel.networklogic.session.TokenStorage
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.config.StorageConfig
import lv.sollevel.storagelogic.service.RealmService
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.uilogic.serializer.UiSerializer
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Returns the single top-level module value, so every access yields the same Module instance.
 */
val CommonModule.module: Module
	get() = lv_sollevel_commonfeature_di_CommonModule

val lv_sollevel_commonfeature_di_CommonModule : Module = module {
	// Builds a new onboarding interactor on each request. The bind lets callers ask for
	// OnboardingInteractor, which is how the OnboardingBridge definition below obtains it. Its
	// DeviceAuthenticationInteractor is also a fresh factory instance, so it is never the same
	// object the bridge receives.
	factory<OnboardingInteractorImpl> {
		OnboardingInteractorImpl(userApi = get<UserApiClient>(),
				walletApi = get<WalletApiClient>(),
				tokenStorage = get<TokenStorage>(),
				storageController = get<OnboardingStorageController>(),
				sessionManager = get<SessionManager>(),
				documentsController = get<WalletCoreDocumentsController>(),
				authService = get<AuthService>(),
				deviceAuth = get<DeviceAuthenticationInteractor>(),
				attestationApi = get<AttestationApiClient>())
	} bind(OnboardingInteractor::class)
	// Unlike the screens below, this view model takes no call-site parameters. Its String is
	// looked up in the container, so a String definition must be resolvable when the screen is
	// created.
	viewModel<BiometricViewModel> {
		BiometricViewModel(get<BiometricInteractor>(),
				get<WalletInteractor>(),
				get<UiSerializer>(),
				get<String>(),
				get<ResourceProvider>(),
				get<PinStorageController>())
	}
	// params.get<String> reads the String passed with parametersOf at the call site, and creation
	// fails if none is passed.
	viewModel<PresentationQrViewModel> { params ->
		PresentationQrViewModel(get<UiSerializer>(),
				params.get<String>())
	}
	// Combines container lookups with one call-site String, which follows the same parametersOf
	// rule as the presentation QR screen.
	viewModel<QrScanViewModel> { params ->
		QrScanViewModel(get<QrScanInteractor>(),
				get<UiSerializer>(),
				get<ResourceProvider>(),
				get<WebNavigationService>(),
				get<PrefKeys>(),
				params.get<String>())
	}
	viewModel<SuccessViewModel> { params ->
		SuccessViewModel(get<UiSerializer>(),
				params.get<String>())
	}
	// The provide functions choose the concrete type. The definition only fills their named
	// arguments from the container.
	factory<BiometricInteractor> {
		provideBiometricInteractor(storageController = get<BiometryStorageController>(),
				controller = get<BiometricAuthController>())
	} bind(BiometricInteractor::class)
	factory<WalletInteractor> {
		provideWalletInteractor(controller = get<WalletCoreDocumentsController>(),
				prefManager = get<PrefsController>(),
				storageConfig = get<StorageConfig>(),
				realmService = get<RealmService>(),
				secureAreaRepository = get<SecureAreaRepository>())
	} bind(WalletInteractor::class)
	factory<DeviceAuthenticationInteractor> {
		provideDeviceAuthenticationInteractor(deviceAuthController = get<DeviceAuthController>(),
				resources = get<ResourceProvider>(),
				walletApi = get<WalletApiClient>(),
				documentsController = get<WalletCoreDocumentsController>(),
				authService = get<AuthService>())
	} bind(DeviceAuthenticationInteractor::class)
	// provideQrScanInteractor takes no arguments, so this definition needs nothing from the
	// container.
	factory<QrScanInteractor> {
		provideQrScanInteractor()
	} bind(QrScanInteractor::class)
	// Requests both OnboardingInteractor and DeviceAuthenticationInteractor. Because both are
	// factories, the bridge gets its own instances, distinct from those held by the onboarding
	// interactor. OnboardingCoordinator is looked up here but not defined in this module, so
	// another loaded module must provide it.
	factory<OnboardingBridge> {
		provideOnboardingBridge(onboardingInteractor = get<OnboardingInteractor>(),
				webNav = get<WebNavigationService>(),
				authService = get<AuthService>(),
				coordinator = get<OnboardingCoordinator>(),
				deviceAuth = get<DeviceAuthenticationInteractor>(),
				prefKeys = get<PrefKeys>())
	} bind(OnboardingBridge::class)
	// Needs only a ResourceProvider, so it is rebuilt cheaply on every request.
	factory<SecurityInteractor> {
		provideSecurityInteractor(resources = get<ResourceProvider>())
	} bind(SecurityInteractor::class)
}
