/*
 * Converts between the plain Transaction and the RealmTransaction entity, copying all eight fields
 * one by one in both directions.
 */
@file:JvmName("TransactionKt")

package lv.sollevel.storagelogic.model

fun Transaction.toRealm() : RealmTransaction {
    return RealmTransaction().apply {
        this.id = this@toRealm.id
        this.documentId = this@toRealm.documentId
        this.docType = this@toRealm.docType
        this.nameSpace = this@toRealm.nameSpace
        this.timestamp = this@toRealm.timestamp
        this.status = this@toRealm.status
        this.authority = this@toRealm.authority
        this.eventType = this@toRealm.eventType
    }
}

/**
 * A null receiver gives null; any other receiver gives a full Transaction.
 */
fun RealmTransaction?.toTransaction() : Transaction? {
    return this?.let {
        Transaction(
            id = this.id,
            documentId = this.documentId,
            docType = this.docType,
            nameSpace = this.nameSpace,
            timestamp = this.timestamp,
            status = this.status,
            authority = this.authority,
            eventType = this.eventType
        )
    }
}

fun List<RealmTransaction>.toTransactions() : List<Transaction> {
    // The !! cannot fail here, since toTransaction returns null only for a null receiver and the
    // list's elements are non-null.
    return this.map { it.toTransaction()!! }
}
