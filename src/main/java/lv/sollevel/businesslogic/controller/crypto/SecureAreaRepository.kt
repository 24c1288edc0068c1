package lv.sollevel.businesslogic.controller.crypto

/**
 * Holds the secure area in which the wallet's documents keep their keys.
 */
interface SecureAreaRepository
