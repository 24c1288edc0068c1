// Uses members that are internal to the Realm library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.copyToRealm
import io.realm.kotlin.internal.interop.JvmMemTrackingAllocator
import io.realm.kotlin.internal.interop.MemTrackingAllocator
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.realmObjectReference
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

/**
 * Links the object held by a [RealmAny] to the property under [key], copying it into
 * the realm first when it is unmanaged.
 */
public class RealmTransactionSetObject30(
    private val obj: RealmObjectReference<*>,
    private val key: Long,
    private val updatePolicy: UpdatePolicy,
    private val cache: MutableMap<BaseRealmObject, BaseRealmObject>
) : (RealmAny) -> Unit {

    public override fun invoke(realmValue: RealmAny) {
        // Reads the object held by realmValue, and a null result is carried through the method so
        // that the link is cleared.
        var realmObject: BaseRealmObject? = realmValue.asRealmObject(BaseRealmObject::class)
        // Confirms that the object being written to is still valid before its mediator and realm
        // reference are used.
        obj.checkValid()
        val mediator = obj.mediator
        val realmReference = obj.owner
        if (realmObject != null) {
            val objectReference = realmObject.realmObjectReference
            if (objectReference != null) {
                // A managed object must belong to the same realm reference as obj, so an object
                // from another version or another realm is rejected rather than linked.
                if (objectReference.owner != realmReference) {
                    throw IllegalArgumentException("Cannot import an outdated object. Use findLatest(object) to find an\nup-to-date version of the object in the given context before importing\nit.")
                }
            } else {
                // An unmanaged object is first copied into the live realm, with updatePolicy
                // deciding how an existing primary key is treated and cache passed to the copy.
                realmObject = copyToRealm(
                    mediator,
                    realmReference.asValidLiveRealmReference(),
                    realmObject,
                    updatePolicy,
                    cache
                )
            }
        }
        // This is null when realmValue held no object, and in that case the transport written
        // below clears the link.
        val objectReference = realmObject?.realmObjectReference
        val allocator: MemTrackingAllocator = JvmMemTrackingAllocator()
        RealmObjectHelper.setValueTransportByKey(
            obj,
            PropertyKey(key),
            allocator.realmObjectTransport(objectReference)
        )
        // Releases the memory behind the transport once the value has been written.
        allocator.free()
    }
}
