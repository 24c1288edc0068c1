/*
 * Koin wiring for startup: one OnboardingCoordinator for the whole app, and a new SplashInteractor
 * for each injection. The coordinator is built from the onboarding, PIN and biometry storage
 * controllers, PrefKeys and the web navigation service, all fixed when it is created. The
 * component scan covers lv.sollevel.startupfeature, and these top-level functions add the objects
 * built by hand.
 */
package lv.sollevel.startupfeature.di

import lv.sollevel.authlogic.controller.auth.OnboardingStorageController
import lv.sollevel.authlogic.controller.storage.BiometryStorageController
import lv.sollevel.authlogic.controller.storage.PinStorageController
import lv.sollevel.businesslogic.config.ConfigLogic
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingCoordinator
import lv.sollevel.corelogic.security.SecurityInteractor
import lv.sollevel.startupfeature.interactor.SplashInteractor
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.uilogic.serializer.UiSerializer
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.startupfeature"]
)
@Module
class StartupModule

/**
 * Single: every consumer shares one coordinator, with the storage controllers and navigation
 * service it got at creation.
 */
@Single
fun provideOnboardingCoordinator(
    onboardingStorageController: OnboardingStorageController,
    pinStorageController: PinStorageController,
    biometryStorageController: BiometryStorageController,
    prefKeys: PrefKeys,
    webNavigationService: WebNavigationService,
): OnboardingCoordinator = OnboardingCoordinator(
    onboardingStorageController, pinStorageController, biometryStorageController, prefKeys, webNavigationService
)

/**
 * The generated module hands six dependencies; the start decision uses the security checks, and
 * the configuration and log controller to record it.
 */
@Factory
fun provideSplashInteractor(
    securityInteractor: SecurityInteractor,
    configLogic: ConfigLogic,
    logController: LogController,
    prefKeys: PrefKeys,
    uiSerializer: UiSerializer,
    onboardingCoordinator: OnboardingCoordinator,
): SplashInteractor = SplashInteractor(securityInteractor, configLogic, logController)
