/*
 * Wraps the storage controller's transaction lookup for a document in a cold Flow that emits one
 * partial state per collection. It emits Success with the stored list, or, when the read throws,
 * it logs the error and emits a Failure carrying a message instead.
 */
package lv.sollevel.transactionsfeature.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.TransactionStorageController

/** A document's transaction log from storage, newest first; a storage error gives one Failure. */
class TransactionsInteractorImpl(
    private val resourceProvider: ResourceProvider,
    private val transactionStorageController: TransactionStorageController,
    private val logController: LogController,
) : TransactionsInteractor {

    override fun getTransactions(documentId: String): Flow<TransactionsInteractorGetTransactionsPartialState> =
        flow<TransactionsInteractorGetTransactionsPartialState> {
            // The storage call sits inside flow's block, so it runs only when a collector starts,
            // and anything it throws reaches the catch operator below.
            emit(TransactionsInteractorGetTransactionsPartialState.Success(transactionStorageController.getTransactions(documentId)))
        }.catch { error ->
            logController.e(error)
            // The message is the exception's localized message when it has one, else the shared
            // common error string; for example, an exception with a null message yields the common
            // string.
            emit(TransactionsInteractorGetTransactionsPartialState.Failure(error.localizedMessage ?: resourceProvider.getString(R.string.common_error_message)))
        }
}
