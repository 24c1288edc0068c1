package lv.sollevel.businesslogic.controller

/**
 * Typed preference entries over PrefsController, for the storage, secure-area and bridge code.
 */
class PrefKeys(private val prefsController: PrefsController)
