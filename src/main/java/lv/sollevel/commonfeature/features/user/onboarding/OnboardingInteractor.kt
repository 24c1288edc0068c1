package lv.sollevel.commonfeature.features.user.onboarding

import lv.sollevel.authlogic.controller.auth.OnboardingStorageController
import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.networklogic.api.attestation.AttestationApiClient
import lv.sollevel.networklogic.api.user.UserApiClient
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.networklogic.session.SessionManager
import lv.sollevel.networklogic.session.TokenStorage

/**
 * The user's onboarding: registration with the backend and the wallet instance.
 */
interface OnboardingInteractor

class OnboardingInteractorImpl(
    private val userApi: UserApiClient,
    private val walletApi: WalletApiClient,
    private val tokenStorage: TokenStorage,
    private val storageController: OnboardingStorageController,
    private val sessionManager: SessionManager,
    private val documentsController: WalletCoreDocumentsController,
    private val authService: AuthService,
    private val deviceAuth: DeviceAuthenticationInteractor,
    private val attestationApi: AttestationApiClient,
) : OnboardingInteractor
