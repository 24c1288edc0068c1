/*
 * Writes one already-converted RealmValue into a property of a managed RealmTransaction, chosen by
 * the raw key given at construction. The write goes through Realm's internal RealmObjectHelper,
 * which is why visibility errors are suppressed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmValue

public class RealmTransactionValueSetter(private val obj: RealmObjectReference<RealmTransaction>, private val key: Long): (RealmValue) -> Unit {
    override public fun invoke(realmValue: RealmValue) {
        // PropertyKey wraps the raw Long key for the interop call.
        RealmObjectHelper.setValueTransportByKey(obj, PropertyKey(key), realmValue)
    }
}
