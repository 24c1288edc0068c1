package lv.sollevel.commonfeature.features.user.onboarding

import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.core.BaseBridge
import lv.sollevel.webbridge.core.BridgeRequest

/**
 * The web UI's onboarding requests, answered through the onboarding interactor. The web screen
 * registers it; no onboarding action is named in the code yet.
 */
class OnboardingBridge(
    private val onboardingInteractor: OnboardingInteractor,
    private val webNav: WebNavigationService,
    private val authService: AuthService,
    private val coordinator: OnboardingCoordinator,
    private val deviceAuth: DeviceAuthenticationInteractor,
    private val prefKeys: PrefKeys,
) : BaseBridge(webNav) {
    override val actions: Set<String> = emptySet()

    override suspend fun handle(request: BridgeRequest) = Unit
}
