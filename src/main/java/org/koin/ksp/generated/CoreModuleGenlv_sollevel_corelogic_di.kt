/*
 * Registers the wallet core's dependencies in a Koin module: shared singletons for the wallet, its
 * configuration, logging and the secure-area chain, a fresh documents controller per request, and
 * a presentation controller that lives inside a WalletPresentationScope. Each definition resolves
 * its inputs from the container when first requested, so the order of declarations does not
 * matter. Context, EnvironmentConfig, LogController, PrefKeys, ResourceProvider and the storage
 * controllers are not declared in this module, so resolution fails unless the Koin application
 * also loads definitions for them.
 */
package org.koin.ksp.generated

import android.content.Context
import com.android.identity.securearea.SecureArea
import eu.europa.ec.eudi.wallet.EudiWallet
import lv.sollevel.businesslogic.config.EnvironmentConfig
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.corelogic.config.WalletConfig
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.controller.WalletCoreLogController
import lv.sollevel.corelogic.controller.WalletCorePresentationController
import lv.sollevel.corelogic.controller.WalletCorePresentationControllerImpl
import lv.sollevel.corelogic.di.CoreModule
import lv.sollevel.corelogic.di.WalletPresentationScope
import lv.sollevel.corelogic.di.provideConfigWalletCore
import lv.sollevel.corelogic.di.provideEudiWallet
import lv.sollevel.corelogic.di.provideSecureArea
import lv.sollevel.corelogic.di.provideSecureAreaManager
import lv.sollevel.corelogic.di.provideSecureAreaRepository
import lv.sollevel.corelogic.di.provideWalletCoreConfig
import lv.sollevel.corelogic.di.provideWalletCoreDocumentsController
import lv.sollevel.corelogic.di.provideWalletCoreLogController
import lv.sollevel.corelogic.security.SecureAreaController
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.BookmarkStorageController
import lv.sollevel.storagelogic.controller.TransactionStorageController
import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The getter returns the same top-level Module object on every read, so repeated loads pass
 * identical definitions rather than new copies.
 */
public val CoreModule.module: Module
	get() = lv_sollevel_corelogic_di_CoreModule

public val lv_sollevel_corelogic_di_CoreModule: Module = module {
	// A single is built lazily on its first lookup and then shared, so every later consumer gets
	// this same EudiWallet.
	single<EudiWallet> {
		provideEudiWallet(get<Context>(),get<WalletConfig>(),get<WalletCoreLogController>())
	}.bind<EudiWallet>()
	single<WalletConfig> {
		provideWalletCoreConfig(get<Context>(),get<EnvironmentConfig>())
	}.bind<WalletConfig>()
	single<WalletConfig> {
		provideConfigWalletCore(get<Context>(),get<EnvironmentConfig>())
	}.bind<WalletConfig>()
	single<WalletCoreLogController> {
		provideWalletCoreLogController(get<LogController>())
	}.bind<WalletCoreLogController>()
	// The controller takes the SecureArea declared just below, and the repository wraps it, so all
	// consumers share one secure-area chain.
	single<SecureAreaController> {
		provideSecureAreaManager(get<SecureArea>(),get<PrefKeys>())
	}.bind<SecureAreaController>()
	single<SecureArea> {
		provideSecureArea(get<Context>())
	}.bind<SecureArea>()
	single<SecureAreaRepository> {
		provideSecureAreaRepository(get<SecureAreaController>())
	}.bind<SecureAreaRepository>()
	// A factory builds a new documents controller on every lookup, while the wallet and repository
	// passed into it remain the shared singletons.
	factory<WalletCoreDocumentsController> {
		provideWalletCoreDocumentsController(get<ResourceProvider>(),get<EudiWallet>(),get<TransactionStorageController>(),get<BookmarkStorageController>(),get<PrefKeys>(),get<SecureAreaRepository>())
	}.bind<WalletCoreDocumentsController>()
	scope<WalletPresentationScope> {
		// A scoped instance lives as long as one WalletPresentationScope instance. The bind lets
		// lookups by the WalletCorePresentationController interface inside that scope return this
		// instance.
		scoped<WalletCorePresentationControllerImpl> {
			WalletCorePresentationControllerImpl(get<EudiWallet>(),get<ResourceProvider>(),get<TransactionStorageController>(),get<PrefKeys>(),get<SecureAreaRepository>())
		}.bind<WalletCorePresentationController>()
	}
	scope(StringQualifier(value = "")) {
		scoped<WalletPresentationScope> {
			WalletPresentationScope()
		}
	}
}
