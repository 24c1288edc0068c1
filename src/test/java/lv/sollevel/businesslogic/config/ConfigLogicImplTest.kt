/*
 * Checks the configuration that ConfigLogicImpl reports in the unit-test build: the ZZDEMO
 * flavour, the DEBUG build type, and the four hosts of its environment config. The expected values
 * hold only for the flavour and build type these tests run with.
 */
package lv.sollevel.businesslogic.config

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigLogicImplTest {

    @Test
    fun zzdemoFlavourUsesTheDevelopmentHosts() {
        val config = ConfigLogicImpl()

        assertEquals(AppFlavor.ZZDEMO, config.appFlavor)
        assertEquals(AppBuildType.DEBUG, config.appBuildType)
        with(config.environmentConfig) {
            assertEquals("https://portal-api.proxy.wallet.example/1.0/", serverHost)
            assertEquals("https://wallet-api.proxy.wallet.example/", walletApiHost)
            assertEquals("https://idauth.proxy.wallet.example/idauth/api/1.0/", sessionApiHost)
            assertEquals("https://issuer.proxy.wallet.example", vciIssuerUrl)
        }
    }
}
