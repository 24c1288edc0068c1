/*
 * Replaces a list property of a managed object with a list held in a RealmAny. The native list is
 * fetched with `realm_set_list` and emptied. It is then refilled from index 0 by a RealmAny list
 * operator, with `updatePolicy` and `cache` passed through to the insert.
 */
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
 * Replaces the list stored in the given property with the elements of a [RealmAny] list.
 */
public class RealmBookmarkListSetter(

	private val obj: RealmObjectReference<*>,

	private val key: PropertyKey,

	private val value: Any?,

	private val updatePolicy: UpdatePolicy,

	private val cache: MutableMap<BaseRealmObject, BaseRealmObject>,
) : Function1<RealmAny, Any> {

	/**
	 * Clearing first makes this a full replacement: a stored [a, b, c] given [x] ends as [x]. The
	 * elements come from the constructor's `value`, not from `realmValue`.
	 */
	override operator fun invoke(realmValue: RealmAny): Any {
		val listPtr = RealmInterop.realm_set_list(obj.objectPointer, key)
		RealmInterop.realm_list_clear(listPtr)
		val operator = realmAnyListOperator(obj.mediator, obj.owner, listPtr, false, false)
		return operator.insertAll(0, (value as RealmAny).asList(), updatePolicy, cache)
	}
}
