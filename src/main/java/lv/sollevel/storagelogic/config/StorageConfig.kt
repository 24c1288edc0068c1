package lv.sollevel.storagelogic.config

import lv.sollevel.businesslogic.controller.PrefKeys

/**
 * The Realm file the storage layer opens: its name and schema version. PrefKeys holds no storage
 * entries, so both are fixed.
 */
class StorageConfig(private val prefKeys: PrefKeys) {

    val realmName: String = REALM_NAME

    val schemaVersion: Long = SCHEMA_VERSION

    private companion object {
        const val REALM_NAME = "edim.realm"
        const val SCHEMA_VERSION = 1L
    }
}
