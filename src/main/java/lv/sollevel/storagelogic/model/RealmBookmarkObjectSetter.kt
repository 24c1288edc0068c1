/*
 * Stores the realm object held in a RealmAny into a link property of a managed object. A managed
 * source must share the target's owner reference or the call throws. An unmanaged source is first
 * copied into the realm using `updatePolicy` and `cache`, and the link points at that copy. The
 * resulting reference, or null, is then written through a tracking allocator.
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

/**
 * Writes the realm object held by a [RealmAny] to the given property of a managed object.
 */
public class RealmBookmarkObjectSetter(

	private val obj: RealmObjectReference<*>,

	private val key: PropertyKey,

	private val updatePolicy: UpdatePolicy,

	private val cache: MutableMap<BaseRealmObject, BaseRealmObject>,
) : Function1<RealmAny, Unit> {

	override operator fun invoke(realmValue: RealmAny) {
		var realmObject: BaseRealmObject? = realmValue.asRealmObject(BaseRealmObject::class)
		// The target is checked before any owner comparison or copy, so an invalid target fails
		// before anything is written to the realm.
		obj.checkValid()
		val mediator: Mediator = obj.mediator
		val realmReference: RealmReference = obj.owner
		if (realmObject != null) {
			val realmObjectReference = realmObject.realmObjectReference
			if (realmObjectReference != null) {
				// A managed source with a different owner reference is rejected rather than
				// linked; per the message, such an object is outdated for this context.
				if (realmObjectReference.owner != realmReference) {
					throw IllegalArgumentException("Cannot import an outdated object. Use findLatest(object) to find an\nup-to-date version of the object in the given context before importing\nit.")
				}
			} else {
				// Unmanaged objects are copied into the realm first
				realmObject = copyToRealm(mediator, realmReference.asValidLiveRealmReference(), realmObject,
					updatePolicy, cache)
			}
		}
		// Null when the RealmAny held no object, in which case a null link is written.
		val objRef = realmObject?.realmObjectReference
		val allocator: MemTrackingAllocator = JvmMemTrackingAllocator()
		RealmObjectHelper.setValueTransportByKey(obj, key, allocator.realmObjectTransport(objRef))
		// Releases the native memory used for the transport once the write is done.
		allocator.free()
	}
}
