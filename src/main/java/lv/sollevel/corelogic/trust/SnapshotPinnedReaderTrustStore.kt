/*
 * Decides whether an mdoc reader's certificate chain is trusted by putting two extra acceptance
 * rules in front of the library's default ReaderTrustStore. A chain whose leaf is byte-identical
 * to a snapshot certificate is accepted as it stands and only has to be within its validity
 * period. Failing that, a chain of two or more certificates is accepted if it ends in a CA
 * certificate byte-identical to a configured trusted CA and each link verifies. Any other chain
 * goes to the default store built from the same trusted certificates.
 */
package lv.sollevel.corelogic.trust

import android.util.Log
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import java.security.MessageDigest
import java.security.cert.X509Certificate

class SnapshotPinnedReaderTrustStore(
    trustedCertificates: List<X509Certificate>,
    snapshotCertificates: List<X509Certificate>,
) : ReaderTrustStore {

    private val delegate = ReaderTrustStore.getDefault(trustedCertificates)
    private val snapshotPins = snapshotCertificates.map { it.encoded }
    /**
     * Only trusted certificates with basicConstraints >= 0 can be anchors; getBasicConstraints
     * returns -1 for non-CA certificates.
     */
    private val trustedCaAnchors = trustedCertificates
        .filter { it.basicConstraints >= 0 }
        .map { it.encoded }

    init {
        Log.i(
            TAG,
            "Initialized trusted=${trustedCertificates.size} pins=${snapshotPins.size} fingerprints=${snapshotPins.joinToString { sha256(it).take(16) }}"
        )
    }

    /**
     * For a pinned leaf, the received chain itself is returned as the path, with no path building.
     */
    override fun createCertificationTrustPath(chain: List<X509Certificate>): List<X509Certificate>? =
        if (chain.firstOrNull().isSnapshotPinned()) chain else delegate.createCertificationTrustPath(chain)

    override fun validateCertificationTrustPath(chain: List<X509Certificate>): Boolean {
        val leaf = chain.firstOrNull()
        val pinned = leaf.isSnapshotPinned()
        Log.i(
            TAG,
            "Validate leaf=${leaf?.encoded?.let { sha256(it).take(16) } ?: "none"} pinned=$pinned pins=${snapshotPins.size}"
        )
        // A pinned leaf only needs to be within its validity period
        if (pinned) return runCatching { leaf!!.checkValidity() }.isSuccess
        if (chain.isValidChainToConfiguredCa()) {
            Log.i(TAG, "Accepted complete reader chain through configured LoTE CA anchor")
            return true
        }
        return delegate.validateCertificationTrustPath(chain)
    }

    private fun List<X509Certificate>.isValidChainToConfiguredCa(): Boolean {
        // A lone certificate has no separate anchor to check against, so it is left to the default
        // store.
        if (size < 2) return false
        val anchor = last()
        if (anchor.basicConstraints < 0 || !anchor.isConfiguredCaAnchor()) return false
        return runCatching {
            forEach { it.checkValidity() }
            // Each certificate must verify under the next one's key. For example, in [leaf,
            // intermediate, root] the leaf is checked with the intermediate's key and the
            // intermediate with the root's, and the root's self-signature is never checked. verify
            // throws on a mismatch, which runCatching turns into false.
            for (index in 0 until lastIndex) {
                val issuer = this[index + 1]
                if (issuer.basicConstraints < 0) return false
                this[index].verify(issuer.publicKey)
            }
            true
        }.getOrDefault(false)
    }

    private fun X509Certificate.isConfiguredCaAnchor(): Boolean {
        // Matches on the exact encoded bytes, with MessageDigest.isEqual doing the byte
        // comparison.
        return trustedCaAnchors.any { MessageDigest.isEqual(it, encoded) }
    }

    private fun X509Certificate?.isSnapshotPinned(): Boolean {
        val encoded = this?.encoded ?: return false
        return snapshotPins.any { MessageDigest.isEqual(it, encoded) }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        private const val TAG = "SnapshotReaderTrust"
    }
}
