/*
 * Builds the dashboard's document list as a cold flow. Each issued document is read from the
 * wallet core controller and turned into a UI model carrying its bookmark flag, then mapped to a
 * plain key/value map for the web side. The sealed state carries either the whole list or one
 * error string. An exception thrown while the list is built is logged and becomes that Failure
 * instead of reaching the collector.
 */
package lv.sollevel.dashboard.interactor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.commonfeature.features.document_details.mapper.WalletDocumentPayloadMapper
import lv.sollevel.commonfeature.features.document_details.transformer.toDocumentUi
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.BookmarkStorageController

/**
 * Holds exactly one of two outcomes per collection: the full list or one message, never a partial
 * list.
 */
sealed class DashboardInteractorGetDocumentsPartialState {
    /** documents: one list item per issued document, as the web dashboard receives it. */
    data class Success(val documents: List<Map<String, Any?>>) : DashboardInteractorGetDocumentsPartialState()

    data class Failure(val error: String) : DashboardInteractorGetDocumentsPartialState()
}

/** The dashboard's data: the wallet's documents, each with its bookmark state. */
interface DashboardInteractor {
    fun getDocuments(): Flow<DashboardInteractorGetDocumentsPartialState>
}

class DashboardInteractorImpl(
    private val resourceProvider: ResourceProvider,
    private val walletCoreDocumentsController: WalletCoreDocumentsController,
    private val logController: LogController,
    private val bookmarkStorageController: BookmarkStorageController,
) : DashboardInteractor {

    /**
     * Nothing runs until collection, and each collection reads the documents and their bookmarks
     * afresh.
     */
    override fun getDocuments(): Flow<DashboardInteractorGetDocumentsPartialState> = flow<DashboardInteractorGetDocumentsPartialState> {
        // One bookmark lookup per document id, so a wallet of N documents makes N lookups.
        val documents = walletCoreDocumentsController.getAllIssuedDocuments().map { document ->
            val documentUi = document.toDocumentUi(resourceProvider, bookmarkStorageController.isBookmarked(document.id))
            WalletDocumentPayloadMapper.toDocumentListItem(documentUi)
        }
        // An empty wallet still yields Success with an empty list, not Failure.
        emit(DashboardInteractorGetDocumentsPartialState.Success(documents))
    }.catch { error ->
        logController.e(error)
        // The exception's own message wins; the generic resource string is used only when it has
        // none, after logController has recorded the error.
        emit(DashboardInteractorGetDocumentsPartialState.Failure(error.localizedMessage ?: resourceProvider.getString(R.string.common_error_message)))
    }
}
