package lv.sollevel.commonfeature.features.biometric

import lv.sollevel.authlogic.controller.auth.BiometricAuthController
import lv.sollevel.authlogic.controller.storage.BiometryStorageController

/**
 * Biometric sign-in: whether the user enabled it and the biometric prompt.
 */
class BiometricInteractor(
    private val storageController: BiometryStorageController,
    private val controller: BiometricAuthController,
)
