package lv.sollevel.issuancefeature.ui.document.details

import eu.europa.ec.eudi.wallet.document.DocumentId
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import lv.sollevel.commonfeature.features.document_details.mapper.WalletDocumentPayloadMapper
import lv.sollevel.commonfeature.features.document_details.transformer.toDocumentUi
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.BookmarkStorageController

/**
 * One state per collection: the whole payload or one message.
 */
sealed class DocumentDetailsInteractorPartialState {
    data class Success(val details: Map<String, Any?>) : DocumentDetailsInteractorPartialState()
    data class Failure(val error: String) : DocumentDetailsInteractorPartialState()
}

/**
 * A document's details for the web UI, with its bookmark state.
 */
class DocumentDetailsInteractor(
    private val walletCoreDocumentsController: WalletCoreDocumentsController,
    private val resourceProvider: ResourceProvider,
    private val bookmarkStorageController: BookmarkStorageController,
) {

    /**
     * The lookup runs again on every collection of this cold flow.
     */
    fun getDocumentDetails(documentId: DocumentId): Flow<DocumentDetailsInteractorPartialState> = flow<DocumentDetailsInteractorPartialState> {
        // A missing id and a document that is not an IssuedDocument are treated alike: both throw,
        // and the catch turns that into Failure with the generic message.
        val document = walletCoreDocumentsController.getDocumentById(documentId) as? IssuedDocument
            ?: throw IllegalArgumentException(resourceProvider.getString(R.string.common_error_message))
        // Read once and given to both the UI model and the mapper, so the two cannot disagree.
        val bookmarked = bookmarkStorageController.isBookmarked(documentId)
        val details = WalletDocumentPayloadMapper.toDocumentDetailsPayload(document.toDocumentUi(resourceProvider, bookmarked), bookmarked)
        emit(DocumentDetailsInteractorPartialState.Success(details))
    }.catch { error ->
        emit(DocumentDetailsInteractorPartialState.Failure(error.localizedMessage ?: resourceProvider.getString(R.string.common_error_message)))
    }
}
