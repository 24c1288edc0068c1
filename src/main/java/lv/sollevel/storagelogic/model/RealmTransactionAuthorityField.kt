/*
 * Wraps RealmTransaction.authority as a mutable property reference whose get and set cast the
 * receiver and read or write the field directly.
 */
package lv.sollevel.storagelogic.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object RealmTransactionAuthorityField :
    MutablePropertyReference1Impl(RealmTransaction::class.java, "authority", "getAuthority()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as RealmTransaction).authority

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RealmTransaction).authority = value as String?
    }
}
