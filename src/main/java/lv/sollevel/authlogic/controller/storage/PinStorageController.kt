package lv.sollevel.authlogic.controller.storage

import lv.sollevel.authlogic.storage.PinPrefsKeys
import lv.sollevel.businesslogic.controller.PrefsController

/**
 * The device PIN and its failed attempts and timeout, under the keys of PinPrefsKeys.
 */
class PinStorageController(private val prefsController: PrefsController) {

    fun isPinValid(pin: String): Boolean = prefsController.getString(PinPrefsKeys.DEVICE_PIN, null) == pin
}
