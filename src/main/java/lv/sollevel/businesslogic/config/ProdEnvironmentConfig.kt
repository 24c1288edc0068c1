/*
 * Endpoint set that ConfigLogicImpl returns when the flavor is PROD.
 */
package lv.sollevel.businesslogic.config

internal class ProdEnvironmentConfig : EnvironmentConfig() {
    override val serverHost: String
        get() = ""
    override val walletApiHost: String
        get() = ""
    override val sessionApiHost: String
        get() = ""
    override val vciIssuerUrl: String
        get() = ""
}
