/*
 * Checks that the verifier reads a registry-signed snapshot into its version, readers and next
 * update, and that two builds of the same content hash alike. A changed signature, or a time past
 * next update, is refused. Koin is started with only the Android context and no modules.
 */
package lv.sollevel.corelogic.trust

import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import localbackend.TrustRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import testsupport.testReaderCertificate

@RunWith(RobolectricTestRunner::class)
class TrustSnapshotVerifierTest {

    private val issuedAt = Instant.parse("2026-12-01T00:00:00Z")
    private val nextUpdate = Instant.parse("2026-12-31T00:00:00Z")
    /**
     * Lies between issuedAt and nextUpdate, so the snapshot is current at this time.
     */
    private val now = Instant.parse("2026-12-16T00:00:00Z")

    @Before
    fun setUp() {
        startKoin { androidContext(ApplicationProvider.getApplicationContext()) }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun aRegistrySignedSnapshotIsReadAndItsPayloadHashIsStable() {
        val reader = testReaderCertificate("CN=Test Reader", issuedAt, nextUpdate)
        val verifier = TrustSnapshotVerifier()

        val snapshot = verifier.verify(TrustRegistry.snapshot(2, issuedAt, nextUpdate, listOf(reader)), now)

        assertEquals(2L, snapshot.version)
        assertEquals(listOf(reader), snapshot.trustedReaders)
        assertEquals(nextUpdate, snapshot.nextUpdate)
        // A second snapshot, built anew from the same content, gives the same payload hash.
        assertEquals(snapshot.payloadSha256, verifier.verify(TrustRegistry.snapshot(2, issuedAt, nextUpdate, listOf(reader)), now).payloadSha256)
    }

    @Test
    fun tamperedOrStaleSnapshotsAreRefusedButAStaleOneStillServesAsBaseline() {
        val verifier = TrustSnapshotVerifier()
        val json = TrustRegistry.snapshot(3, issuedAt, nextUpdate, emptyList())
        // Swaps the first signature character for A, or for B if it already was A, so the
        // signature always changes.
        val tampered = json.replace(Regex("\"signature\":\"(.)")) { "\"signature\":\"" + if (it.groupValues[1] == "A") "B" else "A" }

        assertEquals("snapshot_signature", assertThrows(IllegalArgumentException::class.java) { verifier.verify(tampered, now) }.message)
        val later = nextUpdate.plusSeconds(1)
        assertEquals("snapshot_stale", assertThrows(IllegalArgumentException::class.java) { verifier.verify(json, later) }.message)
        // Passing false lets a stale but well-signed snapshot through, so it can still be read as
        // a baseline.
        assertEquals(3L, verifier.verify(json, later, false).version)
    }
}
