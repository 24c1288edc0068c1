package lv.sollevel.issuancefeature.ui.document.offer

import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import lv.sollevel.corelogic.controller.IssueDocumentsPartialState
import lv.sollevel.corelogic.controller.ResolveDocumentOfferPartialState
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.extension.getIssuerName
import lv.sollevel.corelogic.extension.getName

sealed class ResolveDocumentOfferInteractorPartialState {
    /** documents: the names of the offered documents; txCodeLength: null when the offer asks no code. */
    data class Success(
        val documents: List<String>,
        val issuerName: String,
        val txCodeLength: Int?
    ) : ResolveDocumentOfferInteractorPartialState()

    /** The offer holds no document that the wallet can take. */
    data class NoDocument(val issuerName: String) : ResolveDocumentOfferInteractorPartialState()

    data class Failure(val errorMessage: String) : ResolveDocumentOfferInteractorPartialState()
}

/**
 * A credential offer: what it offers and from whom, and issuing it with its transaction code.
 */
class DocumentOfferInteractor(
    private val walletCoreDocumentsController: WalletCoreDocumentsController,
) {

    fun resolveDocumentOffer(offerUri: String): Flow<ResolveDocumentOfferInteractorPartialState> =
        walletCoreDocumentsController.resolveDocumentOffer(offerUri).map { state ->
            when (state) {
                is ResolveDocumentOfferPartialState.Failure ->
                    ResolveDocumentOfferInteractorPartialState.Failure(state.errorMessage)

                is ResolveDocumentOfferPartialState.Success -> {
                    val locale = Locale.getDefault()
                    val issuerName = state.offer.getIssuerName(locale)
                    val documents = state.offer.offeredDocuments.mapNotNull { it.getName(locale) }
                    if (documents.isEmpty()) {
                        ResolveDocumentOfferInteractorPartialState.NoDocument(issuerName)
                    } else {
                        ResolveDocumentOfferInteractorPartialState.Success(documents, issuerName, state.offer.txCodeSpec?.length)
                    }
                }
            }
        }

    fun issueDocuments(offerUri: String, txCode: String?): Flow<IssueDocumentsPartialState> =
        walletCoreDocumentsController.issueDocumentsByOfferUri(offerUri, txCode)
}
