/*
 * Checks the forward-only rule for replacing the current trust snapshot. With no current snapshot,
 * any version is accepted. A higher version, or the same version with the same hash, is accepted.
 * A lower version, or the same version with another hash, is refused, each with its own message.
 */
package lv.sollevel.corelogic.trust

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrustSnapshotAcceptanceTest {

    private fun snapshot(version: Long, sha: String) =
        VerifiedTrustSnapshot(version, Instant.EPOCH, Instant.EPOCH.plusSeconds(3600), sha, emptyList())

    @Test
    fun onlyNewerOrIdenticalSnapshotsAreAccepted() {
        val current = snapshot(7, "aa")

        TrustSnapshotAcceptance.requireForwardOnly(snapshot(1, "bb"), null)
        TrustSnapshotAcceptance.requireForwardOnly(snapshot(8, "bb"), current)
        TrustSnapshotAcceptance.requireForwardOnly(snapshot(7, "aa"), current)
        // With the current snapshot at 7/"aa", 6/"aa" is a rollback and 7/"bb" a collision.
        val rollback = assertThrows(IllegalArgumentException::class.java) {
            TrustSnapshotAcceptance.requireForwardOnly(snapshot(6, "aa"), current)
        }
        val collision = assertThrows(IllegalArgumentException::class.java) {
            TrustSnapshotAcceptance.requireForwardOnly(snapshot(7, "bb"), current)
        }
        assertEquals("snapshot_version_rollback", rollback.message)
        assertEquals("snapshot_version_content_collision", collision.message)
    }
}
