// Stand-in for the EU wallet ISO 18013-5 data transfer library: decides whether a reader's
// certificate chain leads to a trusted certificate (PKIX path validation, no revocation check).
package eu.europa.ec.eudi.iso18013.transfer.readerauth

import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

interface ReaderTrustStore {
    fun createCertificationTrustPath(chain: List<X509Certificate>): List<X509Certificate>?

    fun validateCertificationTrustPath(chain: List<X509Certificate>): Boolean

    companion object {
        fun getDefault(trustedCertificates: List<X509Certificate>): ReaderTrustStore =
            PkixReaderTrustStore(trustedCertificates)
    }
}

private class PkixReaderTrustStore(private val trusted: List<X509Certificate>) : ReaderTrustStore {

    /** The chain up to the first certificate issued by, or equal to, a trusted one, plus that one. */
    override fun createCertificationTrustPath(chain: List<X509Certificate>): List<X509Certificate>? {
        chain.forEachIndexed { index, certificate ->
            trusted.firstOrNull { it == certificate }?.let { return chain.take(index + 1) }
            trusted.firstOrNull { it.subjectX500Principal == certificate.issuerX500Principal }
                ?.let { return chain.take(index + 1) + it }
        }
        return null
    }

    override fun validateCertificationTrustPath(chain: List<X509Certificate>): Boolean {
        val path = createCertificationTrustPath(chain) ?: return false
        if (path.size == 1) return runCatching { path[0].checkValidity() }.isSuccess
        return runCatching {
            val parameters = PKIXParameters(setOf(TrustAnchor(path.last(), null))).apply { isRevocationEnabled = false }
            val certPath = CertificateFactory.getInstance("X.509").generateCertPath(path.dropLast(1))
            CertPathValidator.getInstance("PKIX").validate(certPath, parameters)
        }.isSuccess
    }
}
