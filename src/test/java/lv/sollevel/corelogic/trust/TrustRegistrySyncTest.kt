/*
 * Starts the app's full Koin graph against a local backend and checks the trust registry sync end
 * to end. A fresh install blocks until the published snapshot is fetched and cached; later
 * restarts with a cache sync in the background and log one outcome. Refused snapshots (older
 * version, same version with other content, borrowed signature) must leave both the cached file
 * and the set of trusted readers unchanged. The backend URL goes in through a system property that
 * is set before Koin starts and cleared afterwards.
 */
package lv.sollevel.corelogic.trust

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import eu.europa.ec.eudi.wallet.EudiWallet
import java.io.File
import java.security.cert.X509Certificate
import localbackend.LocalBackend
import localbackend.TrustRegistry
import lv.sollevel.analyticslogic.di.LogicAnalyticsModule
import lv.sollevel.businesslogic.di.BusinessModule
import lv.sollevel.corelogic.di.CoreModule
import lv.sollevel.networklogic.di.BACKEND_URL_PROPERTY
import lv.sollevel.resourceslogic.di.ResourcesModule
import lv.sollevel.storagelogic.di.LogicStorageModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.ksp.generated.getModule
import org.koin.ksp.generated.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testsupport.testReaderCertificate

/** The trust registry sync as the wallet the core module provides runs it, against the registry on this machine. */
@RunWith(RobolectricTestRunner::class)
class TrustRegistrySyncTest {

    /**
     * Started when the test instance is built and closed in tearDown, after Koin stops.
     */
    private val backend = LocalBackend().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Where the sync keeps the last accepted snapshot; compared as raw text against what the
     * backend published.
     */
    private val cached = File(context.filesDir, "trust-registry/current.jws.json")

    @Before
    fun setUp() {
        System.setProperty(BACKEND_URL_PROPERTY, backend.url)
    }

    @After
    fun tearDown() {
        stopKoin()
        System.clearProperty(BACKEND_URL_PROPERTY)
        backend.close()
    }

    /** Starts the app's core, as after an install or a restart, and gives the wallet it provides. */
    private fun startWallet(): EudiWallet {
        // Stops any earlier graph first, so a second start within one test acts as a restart
        // rather than clashing with the running one.
        stopKoin()
        return startKoin {
            androidContext(context)
            modules(BusinessModule().module, LogicAnalyticsModule().module, LogicStorageModule().getModule(), ResourcesModule().getModule(), CoreModule().module)
        }.koin.get()
    }

    /** Restarts the app with a valid cache, so the sync runs in the background; gives the outcome it logs. */
    private fun restartAndSync(): String {
        // Cleared so an outcome logged by an earlier restart is not taken as this one's.
        ShadowLog.clear()
        startWallet()
        // Polls every 20 ms for up to 10 seconds for the first log line marking success or
        // failure, and throws if none comes.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLog.getLogsForTag("TrustRegistrySync").map { it.msg }
                .firstOrNull { it.startsWith("Applied") || it.startsWith("Trust registry sync failed") }?.let { return it }
            Thread.sleep(20)
        }
        error("no sync outcome")
    }

    /**
     * Checks a chain made of the reader certificate alone against the trust store the sync
     * installed.
     */
    private fun EudiWallet.accepts(reader: X509Certificate) =
        transferManager.readerTrustStore!!.validateCertificationTrustPath(listOf(reader))

    @Test
    fun aFreshInstallWaitsForTheSnapshotThenRollbackReusedVersionAndTamperingAreRefused() {
        val pinned = testReaderCertificate("CN=Pinned Reader")
        val unknown = testReaderCertificate("CN=Unknown Reader")
        val v2 = TrustRegistry.publish(backend, 2, listOf(pinned))

        val started = System.nanoTime()
        val wallet = startWallet()

        // 4_000_000_000 ns is 4 seconds: the first start, which waits for the fetch, must finish
        // within that.
        assertTrue(System.nanoTime() - started < 4_000_000_000)
        assertEquals(v2, cached.readText())
        assertTrue(wallet.accepts(pinned))
        assertFalse(wallet.accepts(unknown))

        // Version 1 after the cached 2 is a rollback.
        TrustRegistry.publish(backend, 1, listOf(pinned, unknown))
        assertEquals("Trust registry sync failed safely: snapshot_version_rollback", restartAndSync())
        // Version 2 again, now with two readers, differs in content from the cached 2.
        TrustRegistry.publish(backend, 2, listOf(pinned, unknown))
        assertEquals("Trust registry sync failed safely: snapshot_version_content_collision", restartAndSync())
        val v3 = JsonParser.parseString(TrustRegistry.publish(backend, 3, listOf(pinned, unknown))).asJsonObject
        // Version 3 carrying version 2's signature, served directly as the backend's snapshot.
        v3.add("signature", JsonParser.parseString(v2).asJsonObject["signature"])
        backend.trustSnapshot = v3.toString()
        assertEquals("Trust registry sync failed safely: snapshot_signature", restartAndSync())

        // After all three refusals the cache still holds v2, and a fresh start still trusts only
        // the pinned reader.
        assertEquals(v2, cached.readText())
        val restarted = startWallet()
        assertTrue(restarted.accepts(pinned))
        assertFalse(restarted.accepts(unknown))
    }
}
