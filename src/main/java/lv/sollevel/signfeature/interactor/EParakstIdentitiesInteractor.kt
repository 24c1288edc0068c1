/*
 * Drives the eParaksts sign-in and identity lookup as a flow of states. Without a token,
 * getIdentities asks the wallet API for the sign-in URL and emits a redirect; the caller returns
 * later with the token. With the token, the e-signature and e-seal identities are counted together
 * to choose between a selection, a direct success or a failure. Any exception, including a failed
 * API Result unwrapped by getOrThrow, is logged and turned into Failure by the catch.
 */
package lv.sollevel.signfeature.interactor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.networklogic.model.wallet.EParakstIdentitiesResponse
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.uilogic.BuildConfig

sealed class EParakstIdentitiesState {
    /** The eParaksts sign-in page, which returns to BuildConfig.EPARAKSTS_REDIRECT_URI with a token. */
    data class RedirectToAuth(val url: String) : EParakstIdentitiesState()

    /**
     * More than one identity across eSign and eSeal combined; the user has to choose.
     */
    data class SelectionNeeded(val response: EParakstIdentitiesResponse) : EParakstIdentitiesState()

    /**
     * Exactly one identity in total, so no choice is needed.
     */
    data class Success(val response: EParakstIdentitiesResponse) : EParakstIdentitiesState()

    data class Failure(val error: String) : EParakstIdentitiesState()

    data object Complete : EParakstIdentitiesState()
}

/**
 * The signing identities (e-signature and e-seal) of the person signed in to eParaksts.
 */
class EParakstIdentitiesInteractor(
    private val walletApiClient: WalletApiClient,
    private val resourceProvider: ResourceProvider,
    private val logController: LogController,
) {

    /**
     * Without a sign-in [token], where to sign in. With one, the identities: a choice when there
     * is more than one.
     */
    fun getIdentities(token: String?): Flow<EParakstIdentitiesState> = flow {
        if (token == null) {
            val signIn = walletApiClient.getEParakstIdentitiesUrl(BuildConfig.EPARAKSTS_REDIRECT_URI).getOrThrow()
            emit(EParakstIdentitiesState.RedirectToAuth(signIn.redirectUrl))
            // Ends the flow after the redirect, so a call without a token never queries
            // identities.
            return@flow
        }
        val identities = walletApiClient.getEParakstIdentities(token).getOrThrow()
        // Null lists count as empty: eSign with 2 entries and eSeal null gives 2, so
        // SelectionNeeded; one of each also gives 2, while both null or empty gives 0 and Failure.
        val count = identities.eSign.orEmpty().size + identities.eSeal.orEmpty().size
        emit(
            when {
                count > 1 -> EParakstIdentitiesState.SelectionNeeded(identities)
                count == 1 -> EParakstIdentitiesState.Success(identities)
                else -> EParakstIdentitiesState.Failure(resourceProvider.getString(R.string.common_error_message))
            }
        )
    }.catch { error ->
        logController.e(error)
        // Without a localized message, the generic common error text is shown instead.
        emit(EParakstIdentitiesState.Failure(error.localizedMessage ?: resourceProvider.getString(R.string.common_error_message)))
    }
}
