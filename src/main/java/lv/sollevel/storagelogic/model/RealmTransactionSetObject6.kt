/*
 * Sets a link property on a managed object from a RealmAny. invoke pulls the object out of the
 * RealmAny, checks that obj is still valid, then resolves a managed child. A managed object must
 * belong to the same realm reference as obj, and an unmanaged one is copied in with updatePolicy
 * and cache. The child's reference is packed into a native transport from a temporary allocator
 * and written under key, after which the allocator is freed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.Mediator
import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.RealmReference
import io.realm.kotlin.internal.copyToRealm
import io.realm.kotlin.internal.interop.JvmMemTrackingAllocator
import io.realm.kotlin.internal.interop.MemTrackingAllocator
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.realmObjectReference
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

// Links the object held by the given RealmAny to the property under [key].
internal class RealmTransactionSetObject6(
    private val obj: RealmObjectReference<*>,
    private val key: Long,
    private val updatePolicy: UpdatePolicy,
    private val cache: MutableMap<BaseRealmObject, BaseRealmObject>
) : (RealmAny) -> Unit {

    override fun invoke(realmValue: RealmAny) {
        val value: BaseRealmObject? = realmValue.asRealmObject(BaseRealmObject::class)
        obj.checkValid()
        val mediator: Mediator = obj.mediator
        val realm: RealmReference = obj.owner
        // A null value skips the check and the copy, leaving objectReference null for the
        // transport.
        val managedChild: BaseRealmObject? = value?.let {
            val ref = it.realmObjectReference
            if (ref != null) {
                // Rejects a managed object whose owning realm reference differs from obj's, such
                // as one read from an older version.
                if (ref.owner != realm) {
                    throw IllegalArgumentException("Cannot import an outdated object. Use findLatest(object) to find an\nup-to-date version of the object in the given context before importing\nit.")
                }
                it
            } else {
                // Unmanaged object, so we copy it (and children) into this Realm
                // and use that from now on
                copyToRealm(
                    mediator,
                    realm.asValidLiveRealmReference(),
                    it,
                    updatePolicy,
                    cache
                )
            }
        }
        val objectReference = managedChild?.realmObjectReference
        val memTrackingAllocator: MemTrackingAllocator = JvmMemTrackingAllocator()
        RealmObjectHelper.setValueTransportByKey(
            obj,
            PropertyKey(key),
            memTrackingAllocator.realmObjectTransport(objectReference)
        )
        // The transport's native memory belongs to this allocator, so it is released only after
        // setValueTransportByKey has used it.
        memTrackingAllocator.free()
    }
}
