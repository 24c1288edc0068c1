/*
 * Wraps RealmTransaction.timestamp, a Long property, as a mutable property reference accessed
 * through a cast receiver.
 */
package lv.sollevel.storagelogic.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object RealmTransactionTimestampField :
    MutablePropertyReference1Impl(RealmTransaction::class.java, "timestamp", "getTimestamp()J", 0) {
    override fun get(receiver: Any?): Any? = (receiver as RealmTransaction).timestamp

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RealmTransaction).timestamp = (value as Number).toLong()
    }
}
