package lv.sollevel.authlogic.controller.storage

import lv.sollevel.businesslogic.controller.PrefsController

/**
 * Whether biometric sign-in is enabled, under the keys of BiometryPrefsKeys.
 */
class BiometryStorageController(private val prefsController: PrefsController)
