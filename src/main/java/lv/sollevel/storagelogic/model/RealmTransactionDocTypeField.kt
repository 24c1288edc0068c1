/*
 * Wraps RealmTransaction.docType as a mutable property reference that reads and writes the field
 * through a cast receiver.
 */
package lv.sollevel.storagelogic.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object RealmTransactionDocTypeField :
    MutablePropertyReference1Impl(RealmTransaction::class.java, "docType", "getDocType()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as RealmTransaction).docType

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RealmTransaction).docType = value as String
    }
}
