/*
 * A Realm model class with one string property, `identifier`, which is also its primary key. Both
 * accessors first look at the object reference. While it is null the object is unmanaged and the
 * value lives in the Kotlin backing field. Once it is set, reads and writes go to the native
 * object through RealmInterop and RealmObjectHelper. The companion gives the library the class
 * name, field map, primary key, kind, factory and schema it needs to register and create
 * instances. Equality, hashing and text form are delegated to RealmObjectHelper.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package lv.sollevel.storagelogic.model

import io.realm.kotlin.internal.RealmObjectCompanion
import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectInternal
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.ClassInfo
import io.realm.kotlin.internal.interop.CollectionType
import io.realm.kotlin.internal.interop.JvmMemAllocator
import io.realm.kotlin.internal.interop.JvmMemTrackingAllocator
import io.realm.kotlin.internal.interop.MemAllocator
import io.realm.kotlin.internal.interop.MemTrackingAllocator
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.PropertyType
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.internal.interop.RealmValue
import io.realm.kotlin.internal.interop.ValueType
import io.realm.kotlin.internal.interop.realm_value_t
import io.realm.kotlin.internal.schema.ClassMetadata
import io.realm.kotlin.internal.schema.PropertyMetadata
import io.realm.kotlin.internal.schema.RealmClassImpl
import io.realm.kotlin.internal.schema.createPropertyInfo
import io.realm.kotlin.schema.RealmClassKind
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmObject
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

public class RealmBookmark : RealmObject, RealmObjectInternal {
    /**
     * Null while the object is unmanaged; once set, it switches both accessors of `identifier`
     * from the backing field to the native object.
     */
    override var `io_realm_kotlin_objectReference`: RealmObjectReference<out BaseRealmObject>? = null
    public var `identifier`: String = ""
        get(): String {
            // Unmanaged objects keep the value in the backing field
            val objectReference = io_realm_kotlin_objectReference ?: return field
            val allocator: MemAllocator = JvmMemAllocator
            // The native key is looked up by property name in the object's class metadata, so this
            // string must match the schema entry.
            val propertyKey: PropertyKey = objectReference.propertyInfoOrThrow("identifier").key
            val realmValue: RealmValue = with(RealmInterop) {
                allocator.realm_get_value(objectReference.objectPointer, propertyKey)
            }
            val storedValue: realm_value_t? =
                if (realmValue.value.type == ValueType.RLM_TYPE_NULL.nativeValue) null else realmValue.value
            return storedValue?.string as String
        }
        set(`value`) {
            val objectReference = io_realm_kotlin_objectReference
            if (objectReference == null) {
                field = value
                return
            }
            // Validity is checked before the primary-key rule, so an invalid managed object fails
            // here first.
            objectReference.checkValid()
            val key: PropertyKey = objectReference.propertyInfoOrThrow("identifier").key
            val classMetadata: ClassMetadata = objectReference.metadata
            val primaryKeyProperty: PropertyMetadata? = classMetadata.primaryKeyProperty
            val primaryKeyPropertyKey: PropertyKey? = primaryKeyProperty?.key
            // `identifier` is the primary key in both the companion and the schema, so on a
            // managed object this branch always throws. The value can only be assigned while the
            // object is unmanaged.
            if (primaryKeyPropertyKey != null && key == primaryKeyPropertyKey) {
                val name = classMetadata[primaryKeyPropertyKey]!!.name
                throw IllegalArgumentException("Cannot update primary key property '"
                    + objectReference.className + "." + name + "'")
            }
            // The tracking allocator holds the native copy of the string for the write and
            // releases it with `free` right after.
            val allocator: MemTrackingAllocator = JvmMemTrackingAllocator()
            RealmObjectHelper.setValueTransportByKey(objectReference, key, allocator.stringTransport(value))
            allocator.free()
        }


    override fun equals(other: Any?): Boolean = RealmObjectHelper.realmEquals(this, other)


    override fun hashCode(): Int = RealmObjectHelper.realmHashCode(this)


    override fun toString(): String = RealmObjectHelper.realmToString(this)

    public companion object : RealmObjectCompanion {
        // Maps each property name to its Kotlin type and accessor. The cast widens the receiver so
        // the library can read and write any model through one map type.
        override val io_realm_kotlin_fields: Map<String, Pair<KClass<*>, KProperty1<BaseRealmObject,
                Any?>>> = mapOf<String, Pair<KClass<*>, KMutableProperty1<BaseRealmObject, Any?>>>("identifier" to (String::class to (RealmBookmark::identifier as KMutableProperty1<BaseRealmObject, Any?>)))


        // This must name the same property as the primary key given in the schema below, which the
        // setter's metadata check relies on.
        override val io_realm_kotlin_primaryKey: KMutableProperty1<RealmBookmark, Any?> = RealmBookmark::identifier as KMutableProperty1<RealmBookmark, Any?>


        override val io_realm_kotlin_className: String = "RealmBookmark"


        override val io_realm_kotlin_class: KClass<RealmBookmark> = RealmBookmark::class


        override val io_realm_kotlin_classKind: RealmClassKind = RealmClassKind.STANDARD


        // Creates an unmanaged instance with a null reference, so its values start in backing
        // fields.
        override fun io_realm_kotlin_newInstance(): Any = RealmBookmark()


        // Declares class "RealmBookmark" with primary key "identifier" and one property, a
        // non-collection string. The count 1 matches the single entry in the property list.
        override fun io_realm_kotlin_schema(): RealmClassImpl = RealmClassImpl(ClassInfo.create("RealmBookmark",
            "identifier", 1, false, false), listOf(
            createPropertyInfo("identifier", "", PropertyType.RLM_PROPERTY_TYPE_STRING,
                CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, true, false, false)))
    }
}
