/*
 * Replaces a list property on a managed object with value's elements and returns what the insert
 * reports. invoke gets the native list for the property numbered key and clears it. It then builds
 * a RealmAny list operator from obj's mediator and owner and inserts all of value's elements;
 * realmValue is not read.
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

// Replaces the list stored under [key] with the elements of [value].
internal class RealmTransactionSetList7(
    private val obj: RealmObjectReference<*>,
    private val key: Long,
    private val value: Any?,
    private val updatePolicy: UpdatePolicy,
    private val cache: MutableMap<BaseRealmObject, BaseRealmObject>
) : (RealmAny) -> Any? {

    override fun invoke(realmValue: RealmAny): Any? {
        val nativePointer: NativePointer<RealmListT> =
            RealmInterop.realm_set_list(obj.objectPointer, PropertyKey(key))
        // Clearing keeps the old elements from sitting after the new ones.
        RealmInterop.realm_list_clear(nativePointer)
        val operator: RealmAnyListOperator = realmAnyListOperator(
            obj.mediator,
            obj.owner,
            nativePointer,
            false,
            false
        )

        // Inserting at index 0 of the now empty list keeps value's order, so [a, b] is stored as
        // [a, b]; a null or non-RealmAny value fails the cast.
        return operator.insertAll(
            0,
            (value as RealmAny).asList(),
            updatePolicy,
            cache
        )
    }
}
