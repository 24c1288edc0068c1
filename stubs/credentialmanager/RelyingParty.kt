// Stand-in for a website that asks for credentials through the browser's Digital Credentials API
// (the verifier, outside this app): it makes OpenID4VP requests - unsigned, or, as the France
// Identité origin, signed with a certificate under the project's OpenID4VP development CA (whose
// private key lives only here) - and checks the wallet's response as a verifier would: it decrypts
// the JWE of an encrypted response, checks an mdoc DeviceResponse's device signature over the
// OpenID4VPDCAPIHandover session transcript and its items against the issuer's digests, and checks
// an SD-JWT presentation (issuer signature, disclosures, KB-JWT bound to the origin and nonce).
package credentialmanager

import COSE.Message
import COSE.MessageTag
import COSE.OneKey
import COSE.Sign1Message
import androidx.credentials.DigitalCredential
import androidx.credentials.GetCredentialResponse
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDHDecrypter
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.KeyUse
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jose.util.Base64
import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.sdjwt.KeyBindingVerifier
import eu.europa.ec.eudi.sdjwt.NimbusSdJwtOps
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

/** A page of [origin]; [encrypted] asks for a response encrypted to a key of the page; [sdJwtIssuer] is the SD-JWT issuer it trusts. */
class RelyingParty(
    val origin: String,
    encrypted: Boolean = false,
    private val sdJwtIssuer: ECKey? = null,
) {
    val nonce: String = Base64URL.encode(ByteArray(24).also(SecureRandom()::nextBytes)).toString()
    private val responseKey = if (encrypted) {
        ECKeyGenerator(Curve.P_256).keyUse(KeyUse.ENCRYPTION).algorithm(JWEAlgorithm.ECDH_ES).keyID("rp-enc").generate()
    } else {
        null
    }

    /** The navigator.credentials.get() request JSON for [dcqlQuery]; signed when the page is France Identité's. */
    fun request(dcqlQuery: JSONObject): String {
        val parameters = JSONObject()
            .put("response_type", "vp_token")
            .put("response_mode", if (responseKey != null) "dc_api.jwt" else "dc_api")
            .put("nonce", nonce)
            .put("dcql_query", dcqlQuery)
        responseKey?.let { key ->
            parameters.put(
                "client_metadata",
                JSONObject()
                    .put("jwks", JSONObject(JWKSet(key.toPublicJWK()).toJSONObject()))
                    .put("encrypted_response_enc_values_supported", JSONArray().put("A128GCM")),
            )
        }
        val (protocol, data) = if (origin == FRANCE_IDENTITE) {
            "openid4vp-v1-signed" to JSONObject().put("request", signed(parameters))
        } else {
            "openid4vp-v1-unsigned" to parameters
        }
        return JSONObject().put("requests", JSONArray().put(JSONObject().put("protocol", protocol).put("data", data))).toString()
    }

    /** The request object, signed with a fresh leaf certificate that the development CA issues. */
    private fun signed(parameters: JSONObject): String {
        val now = Instant.now()
        val leafKey = ECKeyGenerator(Curve.P_256).generate()
        val leaf = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(
                developmentCa,
                BigInteger(64, SecureRandom()),
                Date.from(now.minusSeconds(3600)),
                Date.from(now.plusSeconds(86_400)),
                X500Name("CN=France Identite verifier (stand-in)"),
                leafKey.toECPublicKey(),
            ).addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(developmentCaKey)),
        )
        val clientId = "x509_hash:" + Base64URL.encode(sha256(leaf.encoded))
        val claims = JWTClaimsSet.Builder(JWTClaimsSet.parse(parameters.toString()))
            .issuer(clientId)
            .claim("client_id", clientId)
            .audience("https://self-issued.me/v2")
            .claim("expected_origins", listOf(origin))
            .issueTime(Date.from(now))
            .expirationTime(Date.from(now.plusSeconds(300)))
            .build()
        val header = JWSHeader.Builder(JWSAlgorithm.ES256)
            .type(JOSEObjectType("oauth-authz-req+jwt"))
            .x509CertChain(listOf(Base64.encode(leaf.encoded), Base64.encode(developmentCa.encoded)))
            .build()
        return SignedJWT(header, claims).apply { sign(ECDSASigner(leafKey)) }.serialize()
    }

    /** Checks the wallet's response; per credential query id, the disclosed claims (name to JSON value). */
    fun verify(response: GetCredentialResponse): Map<String, Map<String, String>> {
        val data = JSONObject((response.credential as DigitalCredential).credentialJson).getJSONObject("data")
        val payload = responseKey?.let { key ->
            check(data.keySet() == setOf("response")) { "The response is not encrypted" }
            val jwe = JWEObject.parse(data.getString("response")).apply { decrypt(ECDHDecrypter(key)) }
            JSONObject(jwe.payload.toString())
        } ?: data
        val vpToken = payload.getJSONObject("vp_token")
        return vpToken.keySet().associateWith { id ->
            val presentation = vpToken.getJSONArray(id).getString(0)
            if ('~' in presentation) sdJwtClaims(presentation) else mdocElements(presentation)
        }
    }

    private fun mdocElements(presentation: String): Map<String, String> {
        val deviceResponse = CBORObject.DecodeFromBytes(java.util.Base64.getUrlDecoder().decode(presentation))
        val thumbprint = responseKey?.computeThumbprint()?.decode()?.let { CBORObject.FromObject(it) } ?: CBORObject.Null
        val handoverInfo = CBORObject.NewArray().Add(origin).Add(nonce).Add(thumbprint)
        val transcript = CBORObject.NewArray().Add(CBORObject.Null).Add(CBORObject.Null)
            .Add(CBORObject.NewArray().Add("OpenID4VPDCAPIHandover").Add(sha256(handoverInfo.EncodeToBytes())))
        val document = deviceResponse["documents"].values.single()
        val issuerSigned = document["issuerSigned"]
        // The MSO is unwrapped from the issuerAuth COSE_Sign1 payload, a tag-24 byte string,
        // without validating that signature, its certificate chain or the MSO's validity dates. An
        // ISO 18013-5 verifier checks all of these before it trusts the MSO's digests and device
        // key.
        val mso = CBORObject.DecodeFromBytes(CBORObject.DecodeFromBytes(issuerSigned["issuerAuth"][2].GetByteString()).GetByteString())
        val deviceSigned = document["deviceSigned"]
        val deviceAuthentication = CBORObject.NewArray().Add("DeviceAuthentication").Add(transcript)
            .Add(document["docType"]).Add(deviceSigned["nameSpaces"])
        val signature = Message.DecodeFromBytes(deviceSigned["deviceAuth"]["deviceSignature"].EncodeToBytes(), MessageTag.Sign1) as Sign1Message
        signature.SetContent(CBORObject.FromObjectAndTag(deviceAuthentication.EncodeToBytes(), 24).EncodeToBytes())
        check(signature.validate(OneKey(mso["deviceKeyInfo"]["deviceKey"]))) { "The device signature does not verify" }
        return issuerSigned["nameSpaces"].keys.flatMap { nameSpace ->
            val digests = mso["valueDigests"][nameSpace].values.map { it.GetByteString().toList() }
            issuerSigned["nameSpaces"][nameSpace].values.map { item ->
                check(sha256(item.EncodeToBytes()).toList() in digests) { "An item the issuer did not sign" }
                val element = CBORObject.DecodeFromBytes(item.GetByteString())
                element["elementIdentifier"].AsString() to element["elementValue"].ToJSONString()
            }
        }.toMap()
    }

    private fun sdJwtClaims(presentation: String): Map<String, String> = runBlocking {
        val challenge = buildJsonObject {
            put("aud", "origin:$origin")
            put("nonce", nonce)
        }
        with(NimbusSdJwtOps) {
            val verified = verify(
                ECDSAVerifier(checkNotNull(sdJwtIssuer) { "No trusted SD-JWT issuer" }).asJwtVerifier(),
                KeyBindingVerifier.mustBePresentAndValid(HolderPubKeyInConfirmationClaim, challenge),
                presentation,
            ).getOrThrow()
            verified.sdJwt.recreateClaims(null)
                .filterKeys { it !in setOf("iss", "iat", "exp", "vct", "cnf", "_sd_alg") }
                .mapValues { it.value.toString() }
        }
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    companion object {
        const val FRANCE_IDENTITE = "https://api.playground.france-identite.gouv.fr"

        /** The development CA; the app ships the same certificate as res/raw/openid4vp_dev_ca.pem. */
        private val developmentCa = CertificateFactory.getInstance("X.509").generateCertificate(
            """
            -----BEGIN CERTIFICATE-----
            MIIBujCCAWCgAwIBAgIBATAKBggqhkjOPQQDAjBDMSYwJAYDVQQDDB1FRElNIE9w
            ZW5JRDRWUCBkZXZlbG9wbWVudCBDQTEZMBcGA1UECgwQRURJTSBkZXZlbG9wbWVu
            dDAeFw0yNjAxMDEwMDAwMDBaFw00NjAxMDEwMDAwMDBaMEMxJjAkBgNVBAMMHUVE
            SU0gT3BlbklENFZQIGRldmVsb3BtZW50IENBMRkwFwYDVQQKDBBFRElNIGRldmVs
            b3BtZW50MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjD87yJqjETWYE4qerP88
            O9pzAs5cbFPDtHI0qdwHd6XJLFCnmKUus+neSD/iOwV7veFp4d6s/8Q7wN2YME7B
            26NFMEMwEgYDVR0TAQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0O
            BBYEFPfJ375cAPkOK0drMU75aLxAw54vMAoGCCqGSM49BAMCA0gAMEUCICQq2JQu
            SPJPqvzF5PTNvgvClgB1D0bjh0tmRQhK+6c2AiEAuPiHq5mvGRkdXddbTKlTefoX
            V9WKWjJEzqgpzEftcbo=
            -----END CERTIFICATE-----
            """.trimIndent().byteInputStream(),
        ) as X509Certificate

        /** The development CA's private key (PKCS #8), made for this project. */
        private val developmentCaKey = KeyFactory.getInstance("EC").generatePrivate(
            PKCS8EncodedKeySpec(
                java.util.Base64.getMimeDecoder().decode(
                    "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgPzgjy2Djz2ygfO0t" +
                        "hdBBHEqgaPVVDXYr5ZbrdHqInm6hRANCAASMPzvImqMRNZgTip6s/zw72nMCzlxs" +
                        "U8O0cjSp3Ad3pcksUKeYpS6z6d5IP+I7BXu94Wnh3qz/xDvA3ZgwTsHb",
                ),
            ),
        )
    }
}
