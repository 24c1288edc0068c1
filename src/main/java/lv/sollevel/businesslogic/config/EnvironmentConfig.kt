package lv.sollevel.businesslogic.config

/**
 * Per-flavour endpoint hosts: portal API, wallet API, id-auth session API and credential issuer.
 */
abstract class EnvironmentConfig {
    abstract val serverHost: String
    abstract val walletApiHost: String
    abstract val sessionApiHost: String
    abstract val vciIssuerUrl: String
}
