
/*
 * Defines how one transaction record is stored in Realm and how its properties are read and
 * written. Each getter reads the native value through stored() once the object is managed and
 * otherwise falls back to the Kotlin backing field. Each setter writes through store() and keeps
 * the value in the field only when store() reports the object as unmanaged. The companion gives
 * Realm the class name, kind, primary key, property map, schema and a factory for blank instances.
 */
package lv.sollevel.storagelogic.model

import io.realm.kotlin.internal.RealmObjectCompanion
import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectInternal
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.ClassInfo
import io.realm.kotlin.internal.interop.CollectionType
import io.realm.kotlin.internal.interop.JvmMemAllocator
import io.realm.kotlin.internal.interop.JvmMemTrackingAllocator
import io.realm.kotlin.internal.interop.MemTrackingAllocator
import io.realm.kotlin.internal.interop.PropertyInfo
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.PropertyType
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.internal.interop.RealmValue
import io.realm.kotlin.internal.interop.ValueType
import io.realm.kotlin.internal.interop.realm_value_t
import io.realm.kotlin.internal.schema.RealmClassImpl
import io.realm.kotlin.internal.schema.createPropertyInfo
import io.realm.kotlin.schema.RealmClassKind
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmObject
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/**
 * Realm model of one wallet event, keyed by id; written out by hand in the form Realm's compiler
 * plugin gives RealmBookmark. While io_realm_kotlin_objectReference is null the object is
 * unmanaged and its values live in the backing fields.
 */
public class RealmTransaction : RealmObject, RealmObjectInternal {
    /**
     * Every getter and setter below branches on this reference through stored() and store().
     */
    override var `io_realm_kotlin_objectReference`: RealmObjectReference<out BaseRealmObject>? = null
    /**
     * As primary key, id has to be set while the object is unmanaged: once it is managed, store()
     * throws for it.
     */
    public var `id`: String = ""
        get() = stored("id")?.string ?: field
        set(`value`) { if (!store("id") { stringTransport(value) }) field = value }
    /**
     * TransactionStorageController selects and deletes one document's transactions by this value.
     */
    public var `documentId`: String = ""
        get() = stored("documentId")?.string ?: field
        set(`value`) { if (!store("documentId") { stringTransport(value) }) field = value }
    public var `docType`: String = ""
        get() = stored("docType")?.string ?: field
        set(`value`) { if (!store("docType") { stringTransport(value) }) field = value }
    public var `nameSpace`: String = ""
        get() = stored("nameSpace")?.string ?: field
        set(`value`) { if (!store("nameSpace") { stringTransport(value) }) field = value }
    /**
     * Read through the value's integer member; TransactionStorageController sorts on it, newest
     * first.
     */
    public var `timestamp`: Long = 0L
        get() = stored("timestamp")?.integer ?: field
        set(`value`) { if (!store("timestamp") { longTransport(value) }) field = value }
    public var `status`: String = ""
        get() = stored("status")?.string ?: field
        set(`value`) { if (!store("status") { stringTransport(value) }) field = value }
    /**
     * Setting null writes a Realm null through nullTransport when managed; when unmanaged, the
     * field simply takes null.
     */
    public var `authority`: String? = null
        // The only nullable property: a stored null must not fall back to the backing field
        get() = if (io_realm_kotlin_objectReference == null) field else stored("authority")?.string
        set(`value`) { if (!store("authority") { if (value == null) nullTransport() else stringTransport(value) }) field = value }
    public var `eventType`: String = ""
        get() = stored("eventType")?.string ?: field
        set(`value`) { if (!store("eventType") { stringTransport(value) }) field = value }

    // The stored value of a property; null while the object is unmanaged or when it holds null.
    private fun stored(name: String): realm_value_t? {
        // Unmanaged: no native object exists yet, so the caller's elvis falls back to its backing
        // field.
        val objectReference = io_realm_kotlin_objectReference ?: return null
        // propertyInfoOrThrow throws for a name missing from the schema, so each accessor's name
        // string must match io_realm_kotlin_schema exactly.
        val propertyKey: PropertyKey = objectReference.propertyInfoOrThrow(name).key
        val realmValue: RealmValue = with(RealmInterop) {
            JvmMemAllocator.realm_get_value(objectReference.objectPointer, propertyKey)
        }
        // A stored null becomes null here, so non-null getters fall back to their field through
        // ?:, while authority's getter returns the null as is.
        return if (realmValue.value.type == ValueType.RLM_TYPE_NULL.nativeValue) null else realmValue.value
    }

    // Writes a property of the managed object and returns true; false while it is unmanaged.
    // As in RealmBookmark, the primary key of a managed object cannot be written.
    private fun store(name: String, transport: MemTrackingAllocator.() -> RealmValue): Boolean {
        // Returning false tells the setter to keep the value in its backing field instead.
        val objectReference = io_realm_kotlin_objectReference ?: return false
        // Throws when the object is no longer valid, before any write is tried.
        objectReference.checkValid()
        val key: PropertyKey = objectReference.propertyInfoOrThrow(name).key
        // primaryKeyProperty is nullable, so for a class without a primary key this comparison is
        // simply false.
        if (key == objectReference.metadata.primaryKeyProperty?.key) {
            throw IllegalArgumentException("Cannot update primary key property '"
                + objectReference.className + "." + name + "'")
        }
        // The transport lives in the allocator's memory, so free() comes only after the write
        val allocator: MemTrackingAllocator = JvmMemTrackingAllocator()
        // The transport lambda builds the RealmValue in the allocator's memory, and the helper
        // writes it under the property key.
        RealmObjectHelper.setValueTransportByKey(objectReference, key, allocator.transport())
        allocator.free()
        return true
    }


    /**
     * Equality, hash code and text all come from RealmObjectHelper rather than from the Kotlin
     * fields.
     */
    override fun equals(other: Any?): Boolean = RealmObjectHelper.realmEquals(this, other)


    override fun hashCode(): Int = RealmObjectHelper.realmHashCode(this)


    override fun toString(): String = RealmObjectHelper.realmToString(this)

    /**
     * Realm reads the class metadata through this companion; the property map, the schema list and
     * the count 8 passed to ClassInfo.create have to agree on the same eight properties.
     */
    public companion object : RealmObjectCompanion {
        // Each property name with its Kotlin type and its accessor object, in schema order
        @Suppress("UNCHECKED_CAST")
        override val io_realm_kotlin_fields: Map<String, Pair<KClass<*>, KProperty1<BaseRealmObject, Any?>>> =
            mapOf<String, Pair<KClass<*>, KProperty1<*, *>>>(
                "id" to (String::class to RealmTransactionIdField),
                "documentId" to (String::class to RealmTransactionDocumentIdField),
                "docType" to (String::class to RealmTransactionDocTypeField),
                "nameSpace" to (String::class to RealmTransactionNameSpaceField),
                "timestamp" to (Long::class to RealmTransactionTimestampField),
                "status" to (String::class to RealmTransactionStatusField),
                "authority" to (String::class to RealmTransactionAuthorityField),
                "eventType" to (String::class to RealmTransactionEventTypeField),
            ) as Map<String, Pair<KClass<*>, KProperty1<BaseRealmObject, Any?>>>


        // Has to agree with the schema below, which marks id as the primary key.
        override val io_realm_kotlin_primaryKey: KMutableProperty1<*, *> = RealmTransactionPrimaryKeyField


        // Has to equal the class name given to ClassInfo.create in the schema.
        override val io_realm_kotlin_className: String = "RealmTransaction"


        override val io_realm_kotlin_class: KClass<RealmTransaction> = RealmTransaction::class


        // STANDARD: a top-level object class, not an embedded or asymmetric one.
        override val io_realm_kotlin_classKind: RealmClassKind = RealmClassKind.STANDARD


        // New instances start unmanaged, with the default values of the backing fields.
        override fun io_realm_kotlin_newInstance(): Any = RealmTransaction()


        // Eight plain properties, none a collection; id is the primary key, only authority nullable.
        override fun io_realm_kotlin_schema(): RealmClassImpl = RealmClassImpl(ClassInfo.create("RealmTransaction",
            "id", 8, false, false), listOf(
            property("id", PropertyType.RLM_PROPERTY_TYPE_STRING, primaryKey = true),
            property("documentId", PropertyType.RLM_PROPERTY_TYPE_STRING),
            property("docType", PropertyType.RLM_PROPERTY_TYPE_STRING),
            property("nameSpace", PropertyType.RLM_PROPERTY_TYPE_STRING),
            property("timestamp", PropertyType.RLM_PROPERTY_TYPE_INT),
            property("status", PropertyType.RLM_PROPERTY_TYPE_STRING),
            property("authority", PropertyType.RLM_PROPERTY_TYPE_STRING, nullable = true),
            property("eventType", PropertyType.RLM_PROPERTY_TYPE_STRING)))

        // Only name, type, nullable and primaryKey vary between properties; every one gets
        // collection type NONE and the same fixed remaining arguments.
        private fun property(name: String, type: PropertyType, nullable: Boolean = false, primaryKey: Boolean = false): PropertyInfo =
            createPropertyInfo(name, "", type, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", nullable, primaryKey, false, false)
    }
}
