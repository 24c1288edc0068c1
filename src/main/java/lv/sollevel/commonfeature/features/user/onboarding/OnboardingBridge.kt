package lv.sollevel.commonfeature.features.user.onboarding

import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.uilogic.navigation.WebNavigationService

/**
 * The web UI's onboarding requests, answered through the onboarding interactor.
 */
class OnboardingBridge(
    private val onboardingInteractor: OnboardingInteractor,
    private val webNav: WebNavigationService,
    private val authService: AuthService,
    private val coordinator: OnboardingCoordinator,
    private val deviceAuth: DeviceAuthenticationInteractor,
    private val prefKeys: PrefKeys,
)
