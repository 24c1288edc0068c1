/*
 * Writes a ready-made value transport straight into the property numbered key on obj, with no
 * conversion or copying; the caller must build realmValue to match that property's type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmValue

// Writes the given value transport to the property under [key].
internal class RealmTransactionSetValue5(
    private val obj: RealmObjectReference<*>,
    private val key: Long
) : (RealmValue) -> Unit {

    override fun invoke(realmValue: RealmValue) {
        RealmObjectHelper.setValueTransportByKey(
            obj,
            PropertyKey(key),
            realmValue
        )
    }
}
