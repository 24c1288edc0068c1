/*
 * Registers business-layer components in a Koin module. Preferences, pref keys, keystore, config,
 * logging, network status and environment config are singletons; the crypto controller and form
 * validator are factories. Each definition resolves its dependencies through get() only when it is
 * first requested, so creation follows the chain Context to PrefsController to PrefKeys to
 * KeystoreController to CryptoController, with ConfigLogic feeding LogController and
 * EnvironmentConfig. Context and CrashlyticsProvider have no definition here, so resolving
 * anything that needs them fails unless another loaded module supplies them.
 */
package org.koin.ksp.generated

import android.content.Context
import lv.sollevel.analyticslogic.provider.CrashlyticsProvider
import lv.sollevel.businesslogic.config.ConfigLogic
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.PrefsController
import lv.sollevel.businesslogic.controller.crypto.KeystoreController
import lv.sollevel.businesslogic.di.BusinessModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Lets callers reach the module through a BusinessModule receiver; every access returns the same
 * top-level Module value.
 */
public val BusinessModule.module: Module
    get() = org.koin.ksp.generated.lv_sollevel_businesslogic_di_BusinessModule

public val lv_sollevel_businesslogic_di_BusinessModule : Module = module {
	single<lv.sollevel.businesslogic.controller.PrefsController> { lv.sollevel.businesslogic.di.providePrefsController( get<Context>()/*context*/,
		) } bind(lv.sollevel.businesslogic.controller.PrefsController::class)
	single<lv.sollevel.businesslogic.controller.PrefKeys> { lv.sollevel.businesslogic.di.providePrefKeys( get<PrefsController>()/*prefsController*/,
		) } bind(lv.sollevel.businesslogic.controller.PrefKeys::class)
	// Requesting KeystoreController first builds PrefsController and then PrefKeys, because each
	// depends on the one before it.
	single<lv.sollevel.businesslogic.controller.crypto.KeystoreController> { lv.sollevel.businesslogic.di.provideKeystoreController( get<PrefKeys>()/*prefKeys*/,
		) } bind(lv.sollevel.businesslogic.controller.crypto.KeystoreController::class)
	single<lv.sollevel.businesslogic.config.ConfigLogic> { lv.sollevel.businesslogic.di.provideConfigLogic( ) } bind(lv.sollevel.businesslogic.config.ConfigLogic::class)
	// LogController is built only once ConfigLogic and a CrashlyticsProvider can both be resolved.
	single<lv.sollevel.businesslogic.controller.log.LogController> { lv.sollevel.businesslogic.di.provideLogController( get<Context>()/*context*/,get<ConfigLogic>()/*configLogic*/,get<CrashlyticsProvider>()/*crashlyticsProvider*/,
		) } bind(lv.sollevel.businesslogic.controller.log.LogController::class)
	single<lv.sollevel.businesslogic.controller.NetworkStatusController> { lv.sollevel.businesslogic.di.provideNetworkStatusController( ) } bind(lv.sollevel.businesslogic.controller.NetworkStatusController::class)
	single<lv.sollevel.businesslogic.config.EnvironmentConfig> { lv.sollevel.businesslogic.di.provideEnvironmentConfig( get<ConfigLogic>()/*configLogic*/,
		) } bind(lv.sollevel.businesslogic.config.EnvironmentConfig::class)
	// Each lookup yields a new CryptoController, but all of them share the one KeystoreController
	// singleton.
	factory<lv.sollevel.businesslogic.controller.crypto.CryptoController> { lv.sollevel.businesslogic.di.provideCryptoController( get<KeystoreController>()/*keystoreController*/,
		) } bind(lv.sollevel.businesslogic.controller.crypto.CryptoController::class)
	// Each lookup yields a new validator, and all of them share the one LogController singleton.
	factory<lv.sollevel.businesslogic.validator.FormValidator> { lv.sollevel.businesslogic.di.provideFormValidator( get<lv.sollevel.businesslogic.controller.log.LogController>()/*logController*/,
		) } bind(lv.sollevel.businesslogic.validator.FormValidator::class)
}
