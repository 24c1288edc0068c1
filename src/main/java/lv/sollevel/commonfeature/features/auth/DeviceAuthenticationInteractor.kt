package lv.sollevel.commonfeature.features.auth

import lv.sollevel.authlogic.controller.auth.DeviceAuthController
import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.resourceslogic.provider.ResourceProvider

/**
 * Device authentication for the use of the wallet's keys (issuance, presentation, onboarding).
 */
class DeviceAuthenticationInteractor(
    private val deviceAuthController: DeviceAuthController,
    private val resources: ResourceProvider,
    private val walletApi: WalletApiClient,
    private val documentsController: WalletCoreDocumentsController,
    private val authService: AuthService,
)
