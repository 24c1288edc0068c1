// Stand-in for the EU wallet document manager: key unlock data of a document's device key, and the
// device key as a JWS signer for the JWTs it signs (OpenID4VCI proofs, SD-JWT key binding).
package eu.europa.ec.eudi.wallet.document

import com.android.identity.crypto.Algorithm
import com.android.identity.securearea.KeyUnlockData
import com.android.identity.securearea.SecureArea
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSSigner
import com.nimbusds.jose.jca.JCAContext
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.util.Base64URL
import eu.europa.ec.eudi.wallet.EudiWallet
import java.security.interfaces.ECPublicKey

fun EudiWallet.getDefaultKeyUnlockData(documentId: DocumentId): KeyUnlockData? =
    (documentManager.getDocumentById(documentId) as? IssuedDocument)
        ?.let { it.secureArea.defaultKeyUnlockData(it.keyAlias) }

/** The public JWK of the key under [keyAlias]. */
internal fun SecureArea.publicJwk(keyAlias: String): ECKey =
    ECKey.Builder(Curve.P_256, getKeyInfo(keyAlias).publicKey.javaPublicKey as ECPublicKey).build()

/** ES256 signatures by the key under [keyAlias], as JWS writes them (r and s, 32 bytes each). */
internal fun SecureArea.jwsSigner(keyAlias: String): JWSSigner = object : JWSSigner {
    override fun supportedJWSAlgorithms() = setOf(JWSAlgorithm.ES256)

    override fun getJCAContext() = JCAContext()

    override fun sign(header: JWSHeader, signingInput: ByteArray): Base64URL {
        val signature = this@jwsSigner.sign(keyAlias, Algorithm.ES256, signingInput, null)
        return Base64URL.encode(fixed(signature.r) + fixed(signature.s))
    }

    private fun fixed(value: ByteArray) = value.dropWhile { it == 0.toByte() }.toByteArray().let { ByteArray(32 - it.size) + it }
}
