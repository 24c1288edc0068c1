/*
 * Endpoint set returned for the ZZDEV, ZZWEB and ZZDEMO flavors, and also when the flavor name is
 * unrecognized.
 */
package lv.sollevel.businesslogic.config

internal class ZZDevEnvironmentConfig : EnvironmentConfig() {
    override val serverHost: String
        get() = "https://portal-api.proxy.wallet.example/1.0/"
    override val walletApiHost: String
        get() = "https://wallet-api.proxy.wallet.example/"
    override val sessionApiHost: String
        get() = "https://idauth.proxy.wallet.example/idauth/api/1.0/"
    /**
     * Has no trailing slash, as in DemoEnvironmentConfig, while the three hosts above end in one.
     */
    override val vciIssuerUrl: String
        get() = "https://issuer.proxy.wallet.example"
}
