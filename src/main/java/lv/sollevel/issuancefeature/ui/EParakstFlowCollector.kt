/*
 * Reacts to each eParaksts identity state for one bridge request. Depending on the state, it loads
 * an auth URL in the web view, stores identity options and opens the selection page, replies to
 * the request, or moves to the manual offer result pages. For redirect, selection and completion,
 * the web view and navigation work is switched to Dispatchers.Main, while replies are emitted from
 * the collecting coroutine.
 */
package lv.sollevel.issuancefeature.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

import lv.sollevel.commonfeature.features.issuance.IdentitySelectionRepository
import lv.sollevel.signfeature.interactor.EParakstIdentitiesState
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.webbridge.core.BridgeRequest

internal class EParakstFlowCollector(
    private val bridge: IssuanceBridge,
    private val request: BridgeRequest
) : FlowCollector<EParakstIdentitiesState> {

    override suspend fun emit(state: EParakstIdentitiesState) {
        when (state) {
            is EParakstIdentitiesState.RedirectToAuth -> {
                // Android WebView calls must run on the main thread, hence the context switch.
                withContext(Dispatchers.Main) {
                    // When the bridge has no web view, the safe call makes this a no-op, so no
                    // redirect happens and no reply is sent.
                    bridge.webView?.loadUrl(state.url)
                }
            }
            is EParakstIdentitiesState.SelectionNeeded -> {
                // The options go into the shared repository before navigation, so they are already
                // stored when the "signature-select" route opens. The reply to the request follows
                // last and carries no data.
                IdentitySelectionRepository.setSelectionOptions(
                    state.response
                )
                withContext(Dispatchers.Main) {
                    bridge.navigationService.navigate(NavigationCommand.ToWeb("signature-select"))
                }

                bridge.emitEvent(bridge.createSuccessResponse(request, null))
            }

            is EParakstIdentitiesState.Success -> {
                bridge.emitEvent(bridge.createSuccessResponse(request, state.response))
            }

            is EParakstIdentitiesState.Failure -> {
                // On Failure, the app first routes to the manual error page and then replies with
                // the error.
                bridge.navigationService
                    .navigate(NavigationCommand.ToWeb(ROUTE_DOCUMENT_OFFER_MANUAL_ERROR))
                bridge.emitEvent(bridge.createErrorResponse(request, state.error))
            }

            is EParakstIdentitiesState.Complete -> {
                // Complete only navigates to the success page and emits no reply for the request.
                withContext(Dispatchers.Main) {
                    bridge.navigationService
                        .navigate(NavigationCommand.ToWeb(ROUTE_DOCUMENT_OFFER_MANUAL_SUCCESS))
                }
            }
        }
    }

    /**
     * These are the route names for the manual document offer result pages.
     */
    private companion object {
        const val ROUTE_DOCUMENT_OFFER_MANUAL_SUCCESS = "document-offer-manual/success"
        const val ROUTE_DOCUMENT_OFFER_MANUAL_ERROR = "document-offer-manual/error"
    }
}
