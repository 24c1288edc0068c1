/*
 * Closed set of outcomes that the transactions Flow emits: either a transaction list or an error.
 */
package lv.sollevel.transactionsfeature.ui

import lv.sollevel.storagelogic.model.Transaction

sealed class TransactionsInteractorGetTransactionsPartialState {
    data class Success(val transactionList: List<Transaction>) :
        TransactionsInteractorGetTransactionsPartialState()

    /**
     * Carries the error only as text.
     */
    data class Failure(val error: String) :
        TransactionsInteractorGetTransactionsPartialState()
}
