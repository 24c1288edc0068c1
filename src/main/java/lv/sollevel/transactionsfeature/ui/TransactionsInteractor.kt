/*
 * Contract that streams a document's transaction results as Flow states, success or failure.
 */
package lv.sollevel.transactionsfeature.ui

import kotlinx.coroutines.flow.Flow

interface TransactionsInteractor {
    fun getTransactions(documentId: String): Flow<TransactionsInteractorGetTransactionsPartialState>
}
