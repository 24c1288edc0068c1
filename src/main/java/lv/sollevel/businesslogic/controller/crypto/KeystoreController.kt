package lv.sollevel.businesslogic.controller.crypto

import lv.sollevel.businesslogic.controller.PrefKeys

/**
 * Android keystore access for the app's own keys.
 */
class KeystoreController(private val prefKeys: PrefKeys)
