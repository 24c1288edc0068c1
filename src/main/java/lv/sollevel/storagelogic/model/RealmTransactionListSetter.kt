/*
 * Replaces a list-typed property of a managed RealmTransaction with the list held in a RealmAny
 * value, using Realm's internal API, so visibility errors are suppressed. The constructor fixes
 * the target object, the property key, the new value, the update policy and a shared object cache.
 * invoke reads the elements from the constructor's value rather than from its argument, then
 * clears and refills the native list.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmAnyListOperator
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.NativePointer
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.internal.interop.RealmListT
import io.realm.kotlin.internal.realmAnyListOperator
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

public class RealmTransactionListSetter(private val obj: RealmObjectReference<RealmTransaction>, private val key: Long, private val value: Any, private val updatePolicy: UpdatePolicy, private val cache: MutableMap<BaseRealmObject, BaseRealmObject>): (RealmAny) -> Any {
    override public fun invoke(realmValue: RealmAny): Any {
        // Replaces the stored list with the elements of the given value.
        val nativePointer: NativePointer<RealmListT> = RealmInterop.realm_set_list(obj.objectPointer, PropertyKey(key))
        // Clearing first means the insert at index 0 leaves only the new elements in the list.
        RealmInterop.realm_list_clear(nativePointer)
        val operator: RealmAnyListOperator = realmAnyListOperator(obj.mediator, obj.owner, nativePointer, false, false)
        // The cast fails if value is not a RealmAny; invoke returns whatever insertAll returns.
        return operator.insertAll(0, (value as RealmAny).asList(), updatePolicy, cache)
    }
}
