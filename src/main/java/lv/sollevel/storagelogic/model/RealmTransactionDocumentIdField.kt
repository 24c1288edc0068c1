/*
 * Wraps RealmTransaction.documentId as a mutable property reference whose get and set cast the
 * receiver and access the field directly.
 */
package lv.sollevel.storagelogic.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object RealmTransactionDocumentIdField :
    MutablePropertyReference1Impl(RealmTransaction::class.java, "documentId", "getDocumentId()Ljava/lang/String;", 0) {
    /**
     * A receiver that is not a RealmTransaction fails the cast.
     */
    override fun get(receiver: Any?): Any? = (receiver as RealmTransaction).documentId

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RealmTransaction).documentId = value as String
    }
}
