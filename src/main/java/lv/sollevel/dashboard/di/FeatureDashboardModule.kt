/*
 * Koin setup for the dashboard feature. The annotated module class scans the dashboard package,
 * and a top-level factory builds the DashboardInteractor. The factory receives six dependencies
 * and passes four of them, in DashboardInteractorImpl's constructor order, to the implementation.
 */
package lv.sollevel.dashboard.di

import lv.sollevel.businesslogic.config.ConfigLogic
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.corelogic.config.WalletConfig
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.dashboard.interactor.DashboardInteractor
import lv.sollevel.dashboard.interactor.DashboardInteractorImpl
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.BookmarkStorageController
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module

/**
 * The scan makes the generated module include the annotated definitions declared under
 * lv.sollevel.dashboard.
 */
@ComponentScan(
    value = ["lv.sollevel.dashboard"]
)
@Module
class FeatureDashboardModule

/** The generated module hands in the wallet and app configuration too; the document list needs neither. */
@Factory
fun provideDashboardInteractor(
    resourceProvider: ResourceProvider,
    walletCoreDocumentsController: WalletCoreDocumentsController,
    walletConfig: WalletConfig,
    configLogic: ConfigLogic,
    logController: LogController,
    bookmarkStorageController: BookmarkStorageController,
): DashboardInteractor =
    DashboardInteractorImpl(resourceProvider, walletCoreDocumentsController, logController, bookmarkStorageController)
