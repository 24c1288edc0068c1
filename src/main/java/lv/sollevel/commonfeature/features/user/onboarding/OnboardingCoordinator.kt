package lv.sollevel.commonfeature.features.user.onboarding

import lv.sollevel.authlogic.controller.auth.OnboardingStorageController
import lv.sollevel.authlogic.controller.storage.BiometryStorageController
import lv.sollevel.authlogic.controller.storage.PinStorageController
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.uilogic.navigation.WebNavigationService

/**
 * One per app (a Koin single): the onboarding steps (registration, PIN, biometry, wallet
 * instance) between the web UI and the native screens.
 */
class OnboardingCoordinator(
    private val onboardingStorageController: OnboardingStorageController,
    private val pinStorageController: PinStorageController,
    private val biometryStorageController: BiometryStorageController,
    private val prefKeys: PrefKeys,
    private val webNavigationService: WebNavigationService,
)
