/*
 * Replaces a dictionary property of a managed object with a dictionary held in a RealmAny. The
 * native dictionary is fetched with `realm_set_dictionary` and cleared. It is then refilled
 * through a RealmAny map operator, with `updatePolicy` and `cache` passed through to `putAll`.
 */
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
 * Replaces the dictionary stored in the given property with the entries of a [RealmAny] dictionary.
 */
public class RealmBookmarkMapSetter(

	private val obj: RealmObjectReference<*>,

	private val key: PropertyKey,

	private val value: Any?,

	private val updatePolicy: UpdatePolicy,

	private val cache: MutableMap<BaseRealmObject, BaseRealmObject>,
) : Function1<RealmAny, Unit> {

	/**
	 * Entries come from the constructor's `value` cast to RealmAny. After the clear, a stored {a:
	 * 1, b: 2} given {c: 3} holds only {c: 3}.
	 */
	override operator fun invoke(realmValue: RealmAny) {
		val mapPtr = RealmInterop.realm_set_dictionary(obj.objectPointer, key)
		RealmInterop.realm_dictionary_clear(mapPtr)
		val operator = realmAnyMapOperator(obj.mediator, obj.owner, mapPtr, false, false)
		operator.putAll(
			(value as RealmAny).asDictionary(),
			updatePolicy,
			cache
		)
	}
}
