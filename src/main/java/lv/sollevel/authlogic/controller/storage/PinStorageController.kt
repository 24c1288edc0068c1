package lv.sollevel.authlogic.controller.storage

import lv.sollevel.businesslogic.controller.PrefsController

/**
 * The device PIN and its failed attempts and timeout, under the keys of PinPrefsKeys.
 */
class PinStorageController(private val prefsController: PrefsController)
