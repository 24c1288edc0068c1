package lv.sollevel.storagelogic.model.type

/**
 * Marker for the domain objects that the storage layer keeps.
 */
interface StoredObject
