/*
 * Wraps RealmTransaction.id, the same property as RealmTransactionIdField, as a mutable property
 * reference accessed through a cast receiver.
 */
package lv.sollevel.storagelogic.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object RealmTransactionPrimaryKeyField :
    MutablePropertyReference1Impl(RealmTransaction::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as RealmTransaction).id

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RealmTransaction).id = value as String
    }
}
