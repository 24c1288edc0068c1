/*
 * Loads a verifier's presentation request and turns it into what the consent screen lists.
 * getRequestData gets the request by resolving a request URI or, without one, from the
 * controller's received request. It then passes that request, together with all issued documents,
 * through RequestTransformer twice, first to domain items and then to presentation items. A
 * failure at either step becomes Failure carrying the exception message, and an empty domain list
 * becomes NoData.
 */
package lv.sollevel.presentationfeature.interactor

import lv.sollevel.commonfeature.features.request.transformer.PresentationDocument
import lv.sollevel.commonfeature.features.request.transformer.RequestTransformer
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.controller.WalletCorePresentationController
import lv.sollevel.resourceslogic.provider.ResourceProvider

sealed class PresentationRequestInteractorPartialState {
    data class Success(val verifierName: String?, val requestDocuments: List<PresentationDocument>) :
        PresentationRequestInteractorPartialState()

    /** The verifier asks for nothing the wallet holds. */
    data class NoData(val verifierName: String?) : PresentationRequestInteractorPartialState()

    data class Failure(val error: String) : PresentationRequestInteractorPartialState()
}

/** Turns a verifier's request into the consent screen's documents and rows. */
class PresentationRequestInteractor(
    private val resourceProvider: ResourceProvider,
    private val walletCoreDocumentsController: WalletCoreDocumentsController,
    private val walletCorePresentationController: WalletCorePresentationController,
) {
    /** The verifier's request behind [requestUri]; without one, the proximity request the reader sent. */
    suspend fun getRequestData(requestUri: String?): PresentationRequestInteractorPartialState {
        // The elvis only triggers on a null requestUri; a failed Result from either source leaves
        // the whole function early through the non-local return inside getOrElse.
        val requested = (requestUri?.let { walletCorePresentationController.resolveRequestUri(it) } ?: walletCorePresentationController.receivedRequest()).getOrElse {
            // A throwable without a message yields Failure with an empty string.
            return PresentationRequestInteractorPartialState.Failure(it.message.orEmpty())
        }
        // Read only once the request has succeeded; it may be null, and both NoData and Success
        // carry it as is.
        val verifierName = walletCorePresentationController.verifierName
        return RequestTransformer.transformToDomainItems(
            walletCoreDocumentsController.getAllIssuedDocuments(),
            resourceProvider,
            requested,
        ).fold(
            onSuccess = { domain ->
                if (domain.isEmpty()) {
                    PresentationRequestInteractorPartialState.NoData(verifierName)
                } else {
                    // Presentation items are built only from a non-empty domain list.
                    PresentationRequestInteractorPartialState.Success(
                        verifierName,
                        RequestTransformer.transformToPresentationItems(domain, resourceProvider),
                    )
                }
            },
            onFailure = { PresentationRequestInteractorPartialState.Failure(it.message.orEmpty()) },
        )
    }
}
