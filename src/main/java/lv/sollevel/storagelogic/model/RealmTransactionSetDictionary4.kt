/*
 * Overwrites one dictionary-typed property of obj with the entries held in value. On invoke it
 * asks the interop layer for the dictionary under key and clears it. It then builds a map operator
 * from obj's mediator and owner and hands value's dictionary to putAll. The invoke argument itself
 * is ignored.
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

// Replaces the dictionary stored under [key] with the entries of [value].
internal class RealmTransactionSetDictionary4(
    private val obj: RealmObjectReference<*>,
    private val key: Long,
    private val value: Any?,
    private val updatePolicy: UpdatePolicy,
    private val cache: MutableMap<BaseRealmObject, BaseRealmObject>
) : (RealmAny) -> Unit {

    override fun invoke(realmValue: RealmAny) {
        val nativePointer: NativePointer<RealmMapT> =
            RealmInterop.realm_set_dictionary(
                obj.objectPointer,
                PropertyKey(key)
            )
        // Without this clear, entries already stored under keys absent from value would remain.
        RealmInterop.realm_dictionary_clear(nativePointer)
        val operator: RealmAnyMapOperator<String> = realmAnyMapOperator(
            obj.mediator,
            obj.owner,
            nativePointer,
            false,
            false
        )
        // updatePolicy and the shared cache pass through unchanged, so nested objects follow the
        // caller's copy rules; a null or non-RealmAny value fails the cast.
        operator.putAll(
            (value as RealmAny).asDictionary(),
            updatePolicy,
            cache
        )
    }
}
