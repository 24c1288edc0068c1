package lv.sollevel.corelogic.trust

import java.security.cert.X509Certificate
import java.time.Instant

/**
 * Holds a trust snapshot's version, validity instants, payload SHA-256 text and trusted reader
 * certificates.
 */
data class VerifiedTrustSnapshot(
    val version: Long,
    val issuedAt: Instant,
    val nextUpdate: Instant,
    val payloadSha256: String,
    val trustedReaders: List<X509Certificate>,
)
