/*
 * Serves the web front end's document actions by turning each request into one call on an
 * interactor or on the wallet core documents controller, then sending one response back. handle
 * reads the documentId from the payload, branches on the action and takes the first state from the
 * returned flow. It maps Success to a success response, with data where the call returns any, and
 * Failure to an error response carrying its message, then emits that response through BaseBridge.
 */
package lv.sollevel.webfeature.bridge

import kotlinx.coroutines.flow.first
import lv.sollevel.corelogic.controller.DeleteAllDocumentsPartialState
import lv.sollevel.corelogic.controller.DeleteDocumentPartialState
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.dashboard.interactor.DashboardInteractor
import lv.sollevel.dashboard.interactor.DashboardInteractorGetDocumentsPartialState
import lv.sollevel.issuancefeature.ui.document.details.DocumentDetailsInteractor
import lv.sollevel.issuancefeature.ui.document.details.DocumentDetailsInteractorPartialState
import lv.sollevel.transactionsfeature.ui.TransactionsInteractor
import lv.sollevel.transactionsfeature.ui.TransactionsInteractorGetTransactionsPartialState
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.core.BaseBridge
import lv.sollevel.webbridge.core.BridgeRequest

/**
 * The web front end's documents: the dashboard list, a document's details, bookmarks, deletion
 * and a document's transaction history.
 */
class DocumentsBridge(
    navigationService: WebNavigationService,
    private val dashboardInteractor: DashboardInteractor,
    private val documentDetailsInteractor: DocumentDetailsInteractor,
    private val transactionsInteractor: TransactionsInteractor,
    private val documentsController: WalletCoreDocumentsController,
) : BaseBridge(navigationService) {

    /**
     * BridgeRegistry registers this bridge under exactly these six names, so only they reach
     * handle. An action listed here without its own branch below would fall through to the
     * transactions branch.
     */
    override val actions = setOf(GET_DOCUMENTS, GET_DOCUMENT_DETAILS, SET_BOOKMARK, DELETE_DOCUMENT, DELETE_ALL_DOCUMENTS, GET_TRANSACTIONS)

    override suspend fun handle(request: BridgeRequest) {
        // A missing or JSON-null documentId becomes an empty string, which is passed on unchanged.
        // This also happens for getDocuments, which does not use it.
        val documentId = request.param("documentId").orEmpty()
        val response = when (request.action) {
            // first() takes only the first emitted state and then cancels the flow, so later
            // states are never sent; a flow that completes without emitting makes first() throw.
            GET_DOCUMENTS -> when (val state = dashboardInteractor.getDocuments().first()) {
                is DashboardInteractorGetDocumentsPartialState.Success -> createSuccessResponse(request, state.documents)
                is DashboardInteractorGetDocumentsPartialState.Failure -> createErrorResponse(request, state.error)
            }
            GET_DOCUMENT_DETAILS -> when (val state = documentDetailsInteractor.getDocumentDetails(documentId).first()) {
                is DocumentDetailsInteractorPartialState.Success -> createSuccessResponse(request, state.details)
                is DocumentDetailsInteractorPartialState.Failure -> createErrorResponse(request, state.error)
            }
            SET_BOOKMARK -> {
                // Only the text "true" stores the bookmark; a JSON true also reads as "true"
                // through param. A missing flag, "false" or any other text deletes the bookmark.
                // The controller's result is not inspected, so the reply is success with null data
                // once the call returns.
                if (request.param("bookmarked") == "true") documentsController.storeBookmark(documentId)
                else documentsController.deleteBookmark(documentId)
                createSuccessResponse(request, null)
            }
            DELETE_DOCUMENT -> when (val state = documentsController.deleteDocument(documentId).first()) {
                is DeleteDocumentPartialState.Success -> createSuccessResponse(request, null)
                is DeleteDocumentPartialState.Failure -> createErrorResponse(request, state.errorMessage)
            }
            // deleteAllDocuments also receives the request's documentId, which is an empty string
            // when the page sends none.
            DELETE_ALL_DOCUMENTS -> when (val state = documentsController.deleteAllDocuments(documentId).first()) {
                is DeleteAllDocumentsPartialState.Success -> createSuccessResponse(request, null)
                is DeleteAllDocumentsPartialState.Failure -> createErrorResponse(request, state.errorMessage)
            }
            else -> when (val state = transactionsInteractor.getTransactions(documentId).first()) {
                is TransactionsInteractorGetTransactionsPartialState.Success -> createSuccessResponse(request, state.transactionList)
                is TransactionsInteractorGetTransactionsPartialState.Failure -> createErrorResponse(request, state.error)
            }
        }
        // Every branch yields exactly one response carrying the request's id. emitEvent drops it
        // while no WebBridge is attached.
        emitEvent(response)
    }

    /**
     * Reads a payload field as text. An absent field or JSON null gives null, and a JSON number or
     * boolean comes back as its text, for example true becomes "true".
     */
    private fun BridgeRequest.param(name: String): String? =
        payload.get(name)?.takeUnless { it.isJsonNull }?.asString

    companion object {
        const val GET_DOCUMENTS = "getDocuments"
        const val GET_DOCUMENT_DETAILS = "getDocumentDetails"
        const val SET_BOOKMARK = "setBookmark"
        const val DELETE_DOCUMENT = "deleteDocument"
        const val DELETE_ALL_DOCUMENTS = "deleteAllDocuments"
        const val GET_TRANSACTIONS = "getTransactions"
    }
}
