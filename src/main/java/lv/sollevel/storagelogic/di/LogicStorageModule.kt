/*
 * Koin wiring for storage: the app shares one StorageConfig and one RealmService. Each injection
 * gets new transaction and bookmark controllers, both working through that single RealmService and
 * so through the same Realm.
 */
package lv.sollevel.storagelogic.di

import android.content.Context
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.storagelogic.config.StorageConfig
import lv.sollevel.storagelogic.controller.BookmarkStorageController
import lv.sollevel.storagelogic.controller.TransactionStorageController
import lv.sollevel.storagelogic.service.RealmService
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single
import org.koin.core.context.GlobalContext

@ComponentScan(
    value = ["lv.sollevel.storagelogic"]
)
@Module
class LogicStorageModule

/**
 * Single, so every consumer reads the same realm name and schema version.
 */
@Single
fun provideStorageConfig(prefKeys: PrefKeys): StorageConfig = StorageConfig(prefKeys)

/**
 * The Realm file goes under the app's files dir. The generated module passes only the
 * StorageConfig, so the Context comes from the started Koin (androidContext).
 */
@Single
fun provideRealmService(storageConfig: StorageConfig): RealmService =
    RealmService(storageConfig, GlobalContext.get().get<Context>().filesDir)

/**
 * The controllers keep no state beyond the RealmService, so a new one per injection still shares
 * the one Realm.
 */
@Factory
fun provideTransactionStorageController(realmService: RealmService): TransactionStorageController =
    TransactionStorageController(realmService)

@Factory
fun provideBookmarkStorageController(realmService: RealmService): BookmarkStorageController =
    BookmarkStorageController(realmService)
