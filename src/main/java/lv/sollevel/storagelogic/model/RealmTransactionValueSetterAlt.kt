/*
 * Writes a single RealmValue into a property of a managed RealmTransaction through Realm's
 * internal RealmObjectHelper. The target object and raw property key are fixed at construction, so
 * each invoke writes only that one property.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmValue

public class RealmTransactionValueSetterAlt(private val obj: RealmObjectReference<RealmTransaction>, private val key: Long): (RealmValue) -> Unit {
    override public fun invoke(realmValue: RealmValue) {
        // The raw Long key is wrapped in PropertyKey before being passed on.
        RealmObjectHelper.setValueTransportByKey(obj, PropertyKey(key), realmValue)
    }
}
