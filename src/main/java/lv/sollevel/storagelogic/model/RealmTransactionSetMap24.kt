// Uses members that are internal to the Realm library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.internal.realmAnyMapOperator
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

/**
 * Replaces the dictionary stored under [key] with the dictionary held by [value].
 */
public class RealmTransactionSetMap24(
    private val obj: RealmObjectReference<*>,
    private val key: Long,
    private val value: Any?,
    private val updatePolicy: UpdatePolicy,
    private val cache: MutableMap<BaseRealmObject, BaseRealmObject>
) : (RealmAny) -> Unit {

    /**
     * The realmValue argument is not read; the contents come from the constructor's value, and a
     * null or non-RealmAny value makes the cast below throw.
     */
    public override fun invoke(realmValue: RealmAny) {
        // Sets the property under key to a dictionary and returns a native handle that both the
        // clear and the putAll use.
        val dictionary = RealmInterop.realm_set_dictionary(obj.objectPointer, PropertyKey(key))
        // Emptied first so that keys missing from the source do not survive, after which putAll
        // adds every source entry.
        RealmInterop.realm_dictionary_clear(dictionary)
        realmAnyMapOperator(obj.mediator, obj.owner, dictionary, false, false).putAll(
            (value as RealmAny).asDictionary(),
            updatePolicy,
            cache
        )
    }
}
