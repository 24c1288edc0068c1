/*
 * Declares the wallet core logger as the library Logger interface.
 */
package lv.sollevel.corelogic.controller

import eu.europa.ec.eudi.wallet.logging.Logger

interface WalletCoreLogController : Logger
