/*
 * Wraps RealmTransaction.status as a mutable property reference that reads and writes the field
 * through a cast receiver.
 */
package lv.sollevel.storagelogic.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object RealmTransactionStatusField :
    MutablePropertyReference1Impl(RealmTransaction::class.java, "status", "getStatus()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as RealmTransaction).status

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RealmTransaction).status = value as String
    }
}
