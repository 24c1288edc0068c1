/*
 * Turns the wallet core's send-response stream into the states the presentation loading screen
 * reacts to. observeResponse hands the user's disclosed documents to the presentation controller's
 * sendResponse. It then maps each emitted core state one to one onto this file's sealed hierarchy,
 * carrying the redirect URI or error text across unchanged.
 */
package lv.sollevel.presentationfeature.interactor

import eu.europa.ec.eudi.iso18013.transfer.response.DisclosedDocuments
import eu.europa.ec.eudi.wallet.document.DocumentId
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.corelogic.controller.SendResponsePartialState
import lv.sollevel.corelogic.controller.WalletCorePresentationController

/**
 * States of one response send as the loading screen sees them; every state except
 * UserAuthenticationRequired comes from observeResponse's mapping.
 */
sealed class PresentationLoadingObserveResponsePartialState {
    /** The keys of these documents need the user's device authentication before the response can be signed. */
    data class UserAuthenticationRequired(val authenticationData: List<DocumentId>) : PresentationLoadingObserveResponsePartialState()
    data object RequestReadyToBeSent : PresentationLoadingObserveResponsePartialState()
    data class Failure(val error: String) : PresentationLoadingObserveResponsePartialState()
    data object Success : PresentationLoadingObserveResponsePartialState()
    /**
     * Holds the core Redirect state's URI as is, for the caller to open.
     */
    data class Redirect(val uri: URI) : PresentationLoadingObserveResponsePartialState()
}

/** Sends the user's disclosure to the verifier and reports how it went. */
class PresentationLoadingInteractor(
    private val walletCorePresentationController: WalletCorePresentationController,
    private val deviceAuthenticationInteractor: DeviceAuthenticationInteractor,
) {
    /**
     * The when below is an expression without else, so it must cover every core state: a new
     * SendResponsePartialState stops compilation until it is mapped here.
     */
    fun observeResponse(disclosedDocuments: DisclosedDocuments): Flow<PresentationLoadingObserveResponsePartialState> =
        walletCorePresentationController.sendResponse(disclosedDocuments).map { state ->
            when (state) {
                // Object states map by equality and data-carrying states by type check, copying
                // their single value.
                SendResponsePartialState.RequestReadyToBeSent -> PresentationLoadingObserveResponsePartialState.RequestReadyToBeSent
                SendResponsePartialState.Success -> PresentationLoadingObserveResponsePartialState.Success
                is SendResponsePartialState.Redirect -> PresentationLoadingObserveResponsePartialState.Redirect(state.uri)
                is SendResponsePartialState.Failure -> PresentationLoadingObserveResponsePartialState.Failure(state.error)
            }
        }
}
