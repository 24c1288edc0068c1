/*
 * Rejects a candidate snapshot older than the stored one, or of equal version with a different
 * payload hash; with no stored snapshot, anything passes.
 */
package lv.sollevel.corelogic.trust

internal object TrustSnapshotAcceptance {
    fun requireForwardOnly(
        candidate: VerifiedTrustSnapshot,
        current: VerifiedTrustSnapshot?
    ) {
        if (current == null) return
        require(candidate.version >= current.version) {
            "snapshot_version_rollback"
        }
        require(candidate.version != current.version || candidate.payloadSha256 == current.payloadSha256) {
            "snapshot_version_content_collision"
        }
    }
}
