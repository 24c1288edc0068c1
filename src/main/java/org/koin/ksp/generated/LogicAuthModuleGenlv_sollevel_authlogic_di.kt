/*
 * Declares the Koin module of the auth logic by hand, in the generated form. It holds six
 * singletons, each made by a provide function of lv.sollevel.authlogic.di. The extension property
 * gives LogicAuthModule().module as this same Module value.
 */
package org.koin.ksp.generated

import lv.sollevel.authlogic.di.LogicAuthModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

// Written by hand in the form of the generated modules: nothing generates Koin code in this build.
public val LogicAuthModule.module: Module
    get() = lv_sollevel_authlogic_di_LogicAuthModule

/**
 * Each single is created on its first lookup and then kept. get() resolves an argument by its type
 * from every module loaded into the same Koin context, so a missing definition fails at that first
 * lookup and not when the module loads. Each bind names the type that its single already declares.
 */
public val lv_sollevel_authlogic_di_LogicAuthModule: Module = module {
	single<lv.sollevel.authlogic.controller.storage.PinStorageController> { lv.sollevel.authlogic.di.providePinStorageController(get()) } bind(lv.sollevel.authlogic.controller.storage.PinStorageController::class)
	single<lv.sollevel.authlogic.controller.storage.BiometryStorageController> { lv.sollevel.authlogic.di.provideBiometryStorageController(get()) } bind(lv.sollevel.authlogic.controller.storage.BiometryStorageController::class)
	single<lv.sollevel.authlogic.controller.auth.OnboardingStorageController> { lv.sollevel.authlogic.di.provideOnboardingStorageController(get()) } bind(lv.sollevel.authlogic.controller.auth.OnboardingStorageController::class)
	single<lv.sollevel.authlogic.controller.auth.BiometricAuthController> { lv.sollevel.authlogic.di.provideBiometricAuthController() } bind(lv.sollevel.authlogic.controller.auth.BiometricAuthController::class)
	single<lv.sollevel.authlogic.controller.auth.DeviceAuthController> { lv.sollevel.authlogic.di.provideDeviceAuthController() } bind(lv.sollevel.authlogic.controller.auth.DeviceAuthController::class)
	single<lv.sollevel.authlogic.service.AuthService> { lv.sollevel.authlogic.di.provideAuthService() } bind(lv.sollevel.authlogic.service.AuthService::class)
}
