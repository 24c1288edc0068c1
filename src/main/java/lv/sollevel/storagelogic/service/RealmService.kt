package lv.sollevel.storagelogic.service

import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import java.io.File
import lv.sollevel.storagelogic.config.StorageConfig
import lv.sollevel.storagelogic.model.RealmBookmark
import lv.sollevel.storagelogic.model.RealmTransaction

/**
 * Owns the app's Realm: the file named by StorageConfig in [directory], holding bookmarks and
 * transactions. It opens on first use, and only then loads Realm's native library.
 */
class RealmService(private val storageConfig: StorageConfig, private val directory: File) {

    private val openRealm = lazy {
        val configuration = RealmConfiguration.Builder(schema = setOf(RealmBookmark::class, RealmTransaction::class))
            .name(storageConfig.realmName)
            .directory(directory.absolutePath)
            .schemaVersion(storageConfig.schemaVersion)
            .build()
        Realm.open(configuration)
    }

    val realm: Realm by openRealm

    /** Closes the Realm if it was opened. */
    fun close() {
        if (openRealm.isInitialized()) realm.close()
    }
}
