/*
 * Sets an object-link property of a managed RealmTransaction, chosen by the raw property key, to
 * the Realm object held in the RealmAny passed to invoke. The write is delegated to Realm's
 * internal RealmObjectHelper with the stored update policy and object cache, which is why
 * visibility errors are suppressed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

public class RealmTransactionObjectSetter(private val obj: RealmObjectReference<RealmTransaction>, private val key: Long, private val updatePolicy: UpdatePolicy, private val cache: MutableMap<BaseRealmObject, BaseRealmObject>): (RealmAny) -> Unit {
    override public fun invoke(realmValue: RealmAny) {
        RealmObjectHelper.setObjectByKey(
            obj = obj,
            key = PropertyKey(key),
            `value` = realmValue.asRealmObject<BaseRealmObject>(BaseRealmObject::class),
            updatePolicy = updatePolicy,
            cache = cache
        )
    }
}
