// Uses members that are internal to the Realm library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.internal.realmAnyListOperator
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

/**
 * Replaces the list stored under [key] with the list held by [value].
 */
public class RealmTransactionSetList31(
    private val obj: RealmObjectReference<*>,
    private val key: Long,
    private val value: Any?,
    private val updatePolicy: UpdatePolicy,
    private val cache: MutableMap<BaseRealmObject, BaseRealmObject>
) : (RealmAny) -> Any {

    /**
     * The realmValue argument is not read; the contents come from the constructor's value, and a
     * null or non-RealmAny value makes the cast below throw.
     */
    public override fun invoke(realmValue: RealmAny): Any {
        // Sets the property under key to a list and returns a native handle used by the next two
        // steps.
        val list = RealmInterop.realm_set_list(obj.objectPointer, PropertyKey(key))
        // Emptied first so that inserting from index 0 leaves exactly the source elements, in
        // source order.
        RealmInterop.realm_list_clear(list)
        return realmAnyListOperator(obj.mediator, obj.owner, list, false, false).insertAll(
            0,
            (value as RealmAny).asList(),
            updatePolicy,
            cache
        )
    }
}
