/*
 * Checks how WalletCoreLogControllerImpl, built on a LogControllerImpl with a config and a crash
 * reporting provider, routes wallet library log records. A level-1 record with a throwable is
 * reported to crash reporting as an exception, and a level-1 record without one is reported as a
 * message. Level-2 records reach logcat only, and the level-3 record is not logged at all. The
 * logcat tag is the last dot-separated segment of the record's source class name, or a fixed tag
 * when the record names none.
 */
package lv.sollevel.corelogic.controller

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import eu.europa.ec.eudi.wallet.logging.Logger
import lv.sollevel.analyticslogic.provider.CrashlyticsProvider
import lv.sollevel.businesslogic.config.ConfigLogicImpl
import lv.sollevel.businesslogic.controller.log.LogControllerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WalletCoreLogControllerImplTest {

    @Test
    fun walletErrorsReachCrashReportingAndInfoReachesLogcatOnly() {
        // The shared instance's recorded messages and exceptions are cleared first, so the
        // equality checks below see only this test's four records.
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.messages.clear()
        crashlytics.exceptions.clear()
        val logger = WalletCoreLogControllerImpl(
            LogControllerImpl(ApplicationProvider.getApplicationContext(), ConfigLogicImpl(), CrashlyticsProvider()),
        )
        val failure = IllegalStateException("boom")

        logger.log(Logger.Record(1, "issuance failed", failure, "eu.europa.ec.eudi.wallet.Issuer"))
        logger.log(Logger.Record(1, "no documents"))
        logger.log(Logger.Record(2, "presentation started", sourceClassName = "a.b.Presenter"))
        logger.log(Logger.Record(3, "debug detail"))

        assertEquals(listOf(failure), crashlytics.exceptions)
        assertEquals(listOf("no documents"), crashlytics.messages)
        // Comparing tag and message pairs lets the checks ignore log level and the order of
        // entries.
        val logcat = ShadowLog.getLogs().map { it.tag to it.msg }
        assertTrue(("Issuer" to "issuance failed") in logcat)
        assertTrue(("EDIM Wallet ZZDEMO-DEBUG" to "no documents") in logcat)
        assertTrue(("Presenter" to "presentation started") in logcat)
        assertTrue(logcat.none { it.second == "debug detail" })
    }
}
