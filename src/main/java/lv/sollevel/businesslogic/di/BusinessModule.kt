/*
 * Koin module of the business layer. It scans lv.sollevel.businesslogic and declares its
 * providers. The @Single ones make the prefs, keys, keystore, config, logger and network status
 * exist once. CryptoController and FormValidator are @Factory and are built new on each injection.
 * The dependency chain runs from PrefsController to PrefKeys, then KeystoreController, then
 * CryptoController. The logger also needs CrashlyticsProvider from the analytics module.
 */
package lv.sollevel.businesslogic.di

import android.content.Context
import lv.sollevel.analyticslogic.provider.CrashlyticsProvider
import lv.sollevel.businesslogic.config.ConfigLogic
import lv.sollevel.businesslogic.config.ConfigLogicImpl
import lv.sollevel.businesslogic.config.EnvironmentConfig
import lv.sollevel.businesslogic.controller.NetworkStatusController
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.PrefsController
import lv.sollevel.businesslogic.controller.crypto.CryptoController
import lv.sollevel.businesslogic.controller.crypto.KeystoreController
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.businesslogic.controller.log.LogControllerImpl
import lv.sollevel.businesslogic.validator.FormValidator
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.businesslogic"]
)
@Module
class BusinessModule

/**
 * The Context has to be available in Koin, for example registered with androidContext at startup,
 * or this definition cannot be resolved.
 */
@Single
fun providePrefsController(context: Context): PrefsController = PrefsController(context)

@Single
fun providePrefKeys(prefsController: PrefsController): PrefKeys = PrefKeys(prefsController)

@Single
fun provideKeystoreController(prefKeys: PrefKeys): KeystoreController = KeystoreController(prefKeys)

@Single
fun provideConfigLogic(): ConfigLogic = ConfigLogicImpl()

@Single
fun provideLogController(
    context: Context,
    configLogic: ConfigLogic,
    crashlyticsProvider: CrashlyticsProvider,
): LogController = LogControllerImpl(context, configLogic, crashlyticsProvider)

@Single
fun provideNetworkStatusController(): NetworkStatusController = NetworkStatusController()

/**
 * Not built here: whatever configLogic.environmentConfig returns on first resolution is kept as
 * the singleton for all later injections.
 */
@Single
fun provideEnvironmentConfig(configLogic: ConfigLogic): EnvironmentConfig = configLogic.environmentConfig

/**
 * A factory: every injection builds a new CryptoController over the one shared KeystoreController.
 */
@Factory
fun provideCryptoController(keystoreController: KeystoreController): CryptoController =
    CryptoController(keystoreController)

/**
 * A new FormValidator per injection, each sharing the singleton logger.
 */
@Factory
fun provideFormValidator(logController: LogController): FormValidator = FormValidator(logController)
