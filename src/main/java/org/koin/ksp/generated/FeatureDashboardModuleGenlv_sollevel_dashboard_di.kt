/*
 * Registers a Koin module with one definition, which builds a DashboardInteractor through
 * provideDashboardInteractor from six dependencies resolved out of the container, and exposes that
 * module as a module property on FeatureDashboardModule.
 */
package org.koin.ksp.generated

import lv.sollevel.dashboard.di.FeatureDashboardModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val lv_sollevel_dashboard_di_FeatureDashboardModule: Module = module {
	// As a factory, each request calls the provider again, so no DashboardInteractor instance is
	// shared.
	factory<lv.sollevel.dashboard.interactor.DashboardInteractor>() {
		lv.sollevel.dashboard.di.provideDashboardInteractor(get<lv.sollevel.resourceslogic.provider.ResourceProvider>(),
			get<lv.sollevel.corelogic.controller.WalletCoreDocumentsController>(),
			get<lv.sollevel.corelogic.config.WalletConfig>(),
			get<lv.sollevel.businesslogic.config.ConfigLogic>(),
			get<lv.sollevel.businesslogic.controller.log.LogController>(),
			get<lv.sollevel.storagelogic.controller.BookmarkStorageController>())
	} bind(lv.sollevel.dashboard.interactor.DashboardInteractor::class)
}

public val FeatureDashboardModule.module: Module get() = lv_sollevel_dashboard_di_FeatureDashboardModule
