package lv.sollevel.storagelogic.controller

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.ext.query
import io.realm.kotlin.query.Sort
import lv.sollevel.storagelogic.model.RealmTransaction
import lv.sollevel.storagelogic.model.Transaction
import lv.sollevel.storagelogic.model.toRealm
import lv.sollevel.storagelogic.model.toTransactions
import lv.sollevel.storagelogic.service.RealmService

/**
 * The transaction log of the wallet's documents, kept in the Realm of RealmService.
 */
class TransactionStorageController(private val realmService: RealmService) {

    /** Stores [transaction]; one with the same id is replaced. */
    suspend fun storeTransaction(transaction: Transaction) {
        realmService.realm.write { copyToRealm(transaction.toRealm(), UpdatePolicy.ALL) }
    }

    /** The transactions of one document, newest first. */
    fun getTransactions(documentId: String): List<Transaction> =
        realmService.realm.query<RealmTransaction>("documentId == $0", documentId)
            .sort("timestamp", Sort.DESCENDING)
            .find()
            .toTransactions()

    /** Deletes every transaction of one document. */
    suspend fun deleteTransactions(documentId: String) {
        realmService.realm.write { delete(query<RealmTransaction>("documentId == $0", documentId).find()) }
    }
}
