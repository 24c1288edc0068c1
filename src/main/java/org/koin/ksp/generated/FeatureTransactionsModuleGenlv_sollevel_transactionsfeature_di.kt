/*
 * Defines a Koin module that builds a new TransactionsInteractor on each request. It passes
 * provideTransactionsInteractor the resource provider, transaction storage and log controller
 * resolved from the container, and exposes the module as FeatureTransactionsModule.module.
 */
package org.koin.ksp.generated

import lv.sollevel.transactionsfeature.di.FeatureTransactionsModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val lv_sollevel_transactionsfeature_di_FeatureTransactionsModule: Module = module {
	factory<lv.sollevel.transactionsfeature.ui.TransactionsInteractor>() {
		lv.sollevel.transactionsfeature.di.provideTransactionsInteractor(get<lv.sollevel.resourceslogic.provider.ResourceProvider>(),
			get<lv.sollevel.storagelogic.controller.TransactionStorageController>(),
			get<lv.sollevel.businesslogic.controller.log.LogController>())
	} bind(lv.sollevel.transactionsfeature.ui.TransactionsInteractor::class)
}

/**
 * The getter returns the same Module value on every access.
 */
public val FeatureTransactionsModule.module: Module get() = lv_sollevel_transactionsfeature_di_FeatureTransactionsModule
