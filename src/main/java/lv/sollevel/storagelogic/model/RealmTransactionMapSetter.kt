/*
 * Replaces a dictionary-typed property of a managed RealmTransaction with the entries of a
 * RealmAny value, using Realm's internal API, so visibility errors are suppressed. The constructor
 * fixes the target object, the property key, the new value, the update policy and a shared object
 * cache. invoke takes its entries from the constructor's value, not from its argument, and returns
 * nothing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmAnyMapOperator
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.NativePointer
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.internal.interop.RealmMapT
import io.realm.kotlin.internal.realmAnyMapOperator
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

public class RealmTransactionMapSetter(private val obj: RealmObjectReference<RealmTransaction>, private val key: Long, private val value: Any, private val updatePolicy: UpdatePolicy, private val cache: MutableMap<BaseRealmObject, BaseRealmObject>): (RealmAny) -> Unit {
    override public fun invoke(realmValue: RealmAny) {
        // Replaces the stored dictionary with the entries of the given value.
        val nativePointer: NativePointer<RealmMapT> = RealmInterop.realm_set_dictionary(obj.objectPointer, PropertyKey(key))
        // Clearing before putAll means that after the call only the new entries remain.
        RealmInterop.realm_dictionary_clear(nativePointer)
        val operator: RealmAnyMapOperator<String> =
            realmAnyMapOperator(obj.mediator, obj.owner, nativePointer, false, false)
        // The cast fails if value is not a RealmAny; the String key type matches the operator
        // declared above.
        operator.putAll((value as RealmAny).asDictionary(), updatePolicy, cache)
    }
}
