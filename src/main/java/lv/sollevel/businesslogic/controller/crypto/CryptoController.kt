package lv.sollevel.businesslogic.controller.crypto

/**
 * Cipher operations with the keys that KeystoreController holds.
 */
class CryptoController(private val keystoreController: KeystoreController)
