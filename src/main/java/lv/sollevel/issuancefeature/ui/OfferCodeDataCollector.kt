/*
 * Answers a bridge request with the outcome of resolving a document offer. Each emitted state
 * leads to exactly one reply, either a success map or an error text.
 */
package lv.sollevel.issuancefeature.ui

import kotlinx.coroutines.flow.FlowCollector

import lv.sollevel.commonfeature.features.offer.OfferUiConfig
import lv.sollevel.issuancefeature.ui.document.offer.ResolveDocumentOfferInteractorPartialState
import lv.sollevel.webbridge.core.BridgeRequest

class OfferCodeDataCollector(
    private val offerConfig: OfferUiConfig,
    private val bridge: IssuanceBridge,
    private val request: BridgeRequest
) : FlowCollector<ResolveDocumentOfferInteractorPartialState> {

    override suspend fun emit(result: ResolveDocumentOfferInteractorPartialState) {
        when (result) {
            is ResolveDocumentOfferInteractorPartialState.Success -> {
                // The offer URI comes from the injected config, not from the result. It is paired
                // with the issuer name and transaction code length that were resolved for it.
                val responseData = mapOf(
                    "offerUri" to offerConfig.offerURI,
                    "issuerName" to result.issuerName,
                    "txCodeLength" to result.txCodeLength
                )
                bridge.emitEvent(bridge.createSuccessResponse(request, responseData))
            }

            is ResolveDocumentOfferInteractorPartialState.Failure -> {
                // On Failure, the interactor's own message is passed on unchanged.
                bridge.emitEvent(bridge.createErrorResponse(request, result.errorMessage))
            }

            else -> {
                // Any state other than Success or Failure is answered with this fixed message, so
                // the request still gets a reply.
                bridge.emitEvent(bridge.createErrorResponse(request, "Failed to get offer data"))
            }
        }
    }
}
