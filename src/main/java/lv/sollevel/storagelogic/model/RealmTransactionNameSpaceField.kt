package lv.sollevel.storagelogic.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Accessor for nameSpace; set accepts only a non-null String, and any other value throws.
 */
internal object RealmTransactionNameSpaceField :
    MutablePropertyReference1Impl(RealmTransaction::class.java, "nameSpace", "getNameSpace()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as RealmTransaction).nameSpace

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RealmTransaction).nameSpace = value as String
    }
}
