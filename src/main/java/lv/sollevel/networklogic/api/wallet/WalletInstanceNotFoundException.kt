package lv.sollevel.networklogic.api.wallet

/**
 * The backend does not know this wallet instance.
 */
class WalletInstanceNotFoundException : Exception("Wallet instance not found")
