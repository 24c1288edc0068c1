/*
 * Wraps RealmTransaction.eventType as a mutable property reference whose get and set cast the
 * receiver and access the field directly.
 */
package lv.sollevel.storagelogic.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object RealmTransactionEventTypeField :
    MutablePropertyReference1Impl(RealmTransaction::class.java, "eventType", "getEventType()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as RealmTransaction).eventType

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RealmTransaction).eventType = value as String
    }
}
