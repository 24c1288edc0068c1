/*
 * Registers a Koin module for the storage layer, wired as a chain: the StorageConfig is built from
 * PrefKeys, the RealmService from that config, and both storage controllers from the RealmService.
 * Koin resolves each get() only on first request, so PrefKeys must be bound by another loaded
 * module.
 */
package org.koin.ksp.generated

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val lv_sollevel_storagelogic_di_LogicStorageModule: Module = module {
    single<lv.sollevel.storagelogic.config.StorageConfig>(qualifier = null, createdAtStart = false) {
            lv.sollevel.storagelogic.di.provideStorageConfig(get<lv.sollevel.businesslogic.controller.PrefKeys>())
    } bind lv.sollevel.storagelogic.config.StorageConfig::class
    // Single with createdAtStart false: one RealmService per container, built on first lookup and
    // shared by all controllers.
    single<lv.sollevel.storagelogic.service.RealmService>(qualifier = null, createdAtStart = false) {
            lv.sollevel.storagelogic.di.provideRealmService(get<lv.sollevel.storagelogic.config.StorageConfig>())
    } bind lv.sollevel.storagelogic.service.RealmService::class
    // Factory, so every lookup builds a new controller, yet all of them share the singleton
    // RealmService.
    factory<lv.sollevel.storagelogic.controller.TransactionStorageController>(qualifier = null) {
            lv.sollevel.storagelogic.di.provideTransactionStorageController(get<lv.sollevel.storagelogic.service.RealmService>())
    } bind lv.sollevel.storagelogic.controller.TransactionStorageController::class
    factory<lv.sollevel.storagelogic.controller.BookmarkStorageController>(qualifier = null) {
            lv.sollevel.storagelogic.di.provideBookmarkStorageController(get<lv.sollevel.storagelogic.service.RealmService>())
    } bind lv.sollevel.storagelogic.controller.BookmarkStorageController::class
}

public fun lv.sollevel.storagelogic.di.LogicStorageModule.getModule(): Module =
    lv_sollevel_storagelogic_di_LogicStorageModule
