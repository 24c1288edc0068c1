package lv.sollevel.corelogic.security

import com.android.identity.securearea.SecureArea
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository

/**
 * The secure area in which the wallet's documents keep their keys.
 */
class SecureAreaController(val secureArea: SecureArea) : SecureAreaRepository
