// Stand-in for the trust registry (an outside server): signs reader trust snapshots with the
// registry key made for this project, whose public key the app ships as res/raw/trust_registry.pem.
// The private key lives here only.
package localbackend

import com.google.gson.Gson
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.ECDSASigner
import java.security.KeyFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64

object TrustRegistry {
    private val signingKey = KeyFactory.getInstance("EC")
        .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))) as ECPrivateKey

    /**
     * A snapshot as the registry publishes it: a JWS in flattened JSON serialization over the
     * version, its validity and the trusted readers' certificates (base64 DER).
     */
    fun snapshot(version: Long, issuedAt: Instant, nextUpdate: Instant, readers: List<X509Certificate>): String {
        val payload = mapOf(
            "version" to version,
            "issuedAt" to issuedAt.toString(),
            "nextUpdate" to nextUpdate.toString(),
            "readers" to readers.map { Base64.getEncoder().encodeToString(it.encoded) },
        )
        val jws = JWSObject(JWSHeader(JWSAlgorithm.ES256), Payload(Gson().toJson(payload))).apply { sign(ECDSASigner(signingKey)) }
        val (protectedHeader, body, signature) = jws.serialize().split('.')
        return Gson().toJson(mapOf("protected" to protectedHeader, "payload" to body, "signature" to signature))
    }

    /**
     * Publishes version [version] over [readers] on [backend]: signed now, valid for a day, it is
     * the snapshot the backend serves from then on. Returns it.
     */
    fun publish(backend: LocalBackend, version: Long, readers: List<X509Certificate>): String {
        val now = Instant.now()
        return snapshot(version, now, now.plus(Duration.ofDays(1)), readers).also { backend.trustSnapshot = it }
    }
}

private const val PRIVATE_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgOK4WoC9nlfhtga0vYHVuRv0YDXbMDwLhuCn0wKJbOJOhRANCAATmBdcBTWMl/L6TCHLI7oAk5lle/NRT665JsgR+UjQ3rQMODBaeoMQxpBleEriEYZkqN4kHDvtfVmIEcevq6okn"
