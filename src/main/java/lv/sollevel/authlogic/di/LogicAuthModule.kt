/*
 * Koin module of the auth package. It scans lv.sollevel.authlogic and declares one @Single
 * instance of each storage controller, each auth controller and the auth service. The three
 * storage controllers take the same PrefsController. Nothing here creates it: Koin resolves it
 * from its own definition, providePrefsController in BusinessModule. That module therefore has to
 * be loaded with this one, or resolving any storage controller fails.
 */
package lv.sollevel.authlogic.di

import lv.sollevel.authlogic.controller.auth.BiometricAuthController
import lv.sollevel.authlogic.controller.auth.DeviceAuthController
import lv.sollevel.authlogic.controller.auth.OnboardingStorageController
import lv.sollevel.authlogic.controller.storage.BiometryStorageController
import lv.sollevel.authlogic.controller.storage.PinStorageController
import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.businesslogic.controller.PrefsController
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.authlogic"]
)
@Module
class LogicAuthModule

/**
 * PinStorageController reads the device PIN through the shared PrefsController, so a PIN written
 * by any holder of that controller is seen here at once.
 */
@Single
fun providePinStorageController(prefsController: PrefsController): PinStorageController =
    PinStorageController(prefsController)

@Single
fun provideBiometryStorageController(prefsController: PrefsController): BiometryStorageController =
    BiometryStorageController(prefsController)

@Single
fun provideOnboardingStorageController(prefsController: PrefsController): OnboardingStorageController =
    OnboardingStorageController(prefsController)

/**
 * These two auth controllers and the auth service take no dependencies, so their functions take no
 * parameters.
 */
@Single
fun provideBiometricAuthController(): BiometricAuthController = BiometricAuthController()

@Single
fun provideDeviceAuthController(): DeviceAuthController = DeviceAuthController()

@Single
fun provideAuthService(): AuthService = AuthService()
