/*
 * Koin module of the common feature package. It scans lv.sollevel.commonfeature and declares its
 * interactors and the onboarding bridge, all as @Factory, so every injection builds a new
 * instance. Their dependencies come from other modules: auth controllers and AuthService from the
 * auth module, prefs and keys from the business module, and the wallet core, network, storage,
 * resources and navigation types from their own definitions, which Koin must also hold. The auth
 * and business dependencies are singletons, so separate interactor instances still share them and
 * whatever state they keep.
 */
package lv.sollevel.commonfeature.di

import lv.sollevel.authlogic.controller.auth.BiometricAuthController
import lv.sollevel.authlogic.controller.auth.DeviceAuthController
import lv.sollevel.authlogic.controller.storage.BiometryStorageController
import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.PrefsController
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.commonfeature.features.biometric.BiometricInteractor
import lv.sollevel.commonfeature.features.qr_scan.QrScanInteractor
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingBridge
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingCoordinator
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingInteractor
import lv.sollevel.commonfeature.features.wallet.WalletInteractor
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.security.SecurityInteractor
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.config.StorageConfig
import lv.sollevel.storagelogic.service.RealmService
import lv.sollevel.uilogic.navigation.WebNavigationService
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module

@ComponentScan(
    value = ["lv.sollevel.commonfeature"]
)
@Module
class CommonModule

/**
 * Each BiometricInteractor is new, but the storage and auth controllers it wraps are the auth
 * module's singletons.
 */
@Factory
fun provideBiometricInteractor(
    storageController: BiometryStorageController,
    controller: BiometricAuthController,
): BiometricInteractor = BiometricInteractor(storageController, controller)

/**
 * prefManager is the same singleton PrefsController that PrefKeys and the storage controllers
 * wrap, so keys written here are visible to them.
 */
@Factory
fun provideWalletInteractor(
    controller: WalletCoreDocumentsController,
    prefManager: PrefsController,
    storageConfig: StorageConfig,
    realmService: RealmService,
    secureAreaRepository: SecureAreaRepository,
): WalletInteractor = WalletInteractor(controller, prefManager, storageConfig, realmService, secureAreaRepository)

/**
 * Each new DeviceAuthenticationInteractor shares the singleton DeviceAuthController and
 * AuthService with every other instance.
 */
@Factory
fun provideDeviceAuthenticationInteractor(
    deviceAuthController: DeviceAuthController,
    resources: ResourceProvider,
    walletApi: WalletApiClient,
    documentsController: WalletCoreDocumentsController,
    authService: AuthService,
): DeviceAuthenticationInteractor =
    DeviceAuthenticationInteractor(deviceAuthController, resources, walletApi, documentsController, authService)

/**
 * QrScanInteractor takes no dependencies.
 */
@Factory
fun provideQrScanInteractor(): QrScanInteractor = QrScanInteractor()

/**
 * Because DeviceAuthenticationInteractor is a factory, each bridge gets its own new instance of
 * it. PrefKeys gives the bridge the wallet instance key, registration flag and attestation
 * entries.
 */
@Factory
fun provideOnboardingBridge(
    onboardingInteractor: OnboardingInteractor,
    webNav: WebNavigationService,
    authService: AuthService,
    coordinator: OnboardingCoordinator,
    deviceAuth: DeviceAuthenticationInteractor,
    prefKeys: PrefKeys,
): OnboardingBridge = OnboardingBridge(onboardingInteractor, webNav, authService, coordinator, deviceAuth, prefKeys)

/**
 * SecurityInteractor needs only the resource provider.
 */
@Factory
fun provideSecurityInteractor(resources: ResourceProvider): SecurityInteractor = SecurityInteractor(resources)
