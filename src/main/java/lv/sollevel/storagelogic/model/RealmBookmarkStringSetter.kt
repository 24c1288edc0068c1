/*
 * Writes an already built RealmValue straight to one property of a managed object. It passes the
 * value to RealmObjectHelper and adds no check of its own.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmValue

/**
 * Writes a value transport to the given property of a managed object.
 */
public class RealmBookmarkStringSetter(

	private val obj: RealmObjectReference<*>,

	private val key: PropertyKey,
) : Function1<RealmValue, Unit> {
	/**
	 * The memory behind `realmValue` stays with the caller; nothing is freed here.
	 */
	override operator fun invoke(realmValue: RealmValue) {
		return RealmObjectHelper.setValueTransportByKey(obj, key, realmValue)
	}
}
