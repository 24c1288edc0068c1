/*
 * Koin module for the transactions feature. The annotated module class has Koin scan the feature's
 * package for annotated definitions. The top-level factory builds a fresh
 * TransactionsInteractorImpl from the resource provider, the transaction storage controller and
 * the log controller each time one is injected.
 */
package lv.sollevel.transactionsfeature.di

import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.TransactionStorageController
import lv.sollevel.transactionsfeature.ui.TransactionsInteractor
import lv.sollevel.transactionsfeature.ui.TransactionsInteractorImpl
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module

@ComponentScan(
    value = ["lv.sollevel.transactionsfeature"]
)
@Module
class FeatureTransactionsModule

/**
 * Being a factory rather than a single, each injection point gets its own interactor; the
 * interactor keeps no state of its own, so the copies behave alike.
 */
@Factory
fun provideTransactionsInteractor(
    resourceProvider: ResourceProvider,
    transactionStorageController: TransactionStorageController,
    logController: LogController,
): TransactionsInteractor = TransactionsInteractorImpl(resourceProvider, transactionStorageController, logController)
