/*
 * Parses and validates a single Digital Credentials API presentation request, then builds the
 * handover transcript and the response envelope for it. parse takes the raw JSON and the caller's
 * origin. It accepts either an unsigned request from an https web origin or an ES256-signed
 * request whose X.509 chain must pass PKIX validation against the given anchors. It yields an
 * immutable DigitalRequest holding the request parameters, nonce, optional encryption key and
 * method, and optional expiry. ensureFresh, transcript and response then read that state; response
 * calls ensureFresh itself, so an expired request never produces a response.
 */
package lv.sollevel.corelogic.dcapi

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.ECDHEncrypter
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.util.JSONObjectUtils
import com.nimbusds.jwt.SignedJWT
import com.upokecenter.cbor.CBORObject
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URISyntaxException
import java.security.InvalidAlgorithmParameterException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertPathValidator
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.text.ParseException
import java.time.Instant
import java.util.Date

/**
 * Built by parse, which sets encryptionKey and encryptionMethod together, or leaves both null when
 * the response mode is plain dc_api.
 */
data class DigitalRequest(
    val protocol: String,
    val origin: String,
    val data: Map<String, Any?>,
    val nonce: String,
    val encryptionKey: ECKey?,
    val encryptionMethod: EncryptionMethod?,
    val expiresAt: Instant?,
) {
    /**
     * expiresAt is null for unsigned requests, so those never expire here; when now equals
     * expiresAt exactly, isBefore is false and the request counts as expired.
     */
    fun ensureFresh(now: Instant = Instant.now()) {
        require(expiresAt == null || now.isBefore(expiresAt)) { "Expired request" }
    }

    /**
     * Returns CBOR [null, null, ["OpenID4VPDCAPIHandover", h]], where h is the SHA-256 of CBOR
     * [origin, nonce, thumbprint]; thumbprint is the raw bytes of the encryption key's JWK
     * thumbprint, or CBOR null when there is no key.
     */
    @Throws(JOSEException::class, NoSuchAlgorithmException::class)
    fun transcript(): ByteArray {
        val infoHash = MessageDigest.getInstance("SHA-256")
            .digest(CBORObject.NewArray().Add(origin).Add(nonce).Add(encryptionKey?.computeThumbprint()?.decode()?.let { CBORObject.FromObject(it) } ?: CBORObject.Null).EncodeToBytes())
        return CBORObject.NewArray().Add(CBORObject.Null).Add(CBORObject.Null).Add(CBORObject.NewArray().Add("OpenID4VPDCAPIHandover").Add(infoHash)).EncodeToBytes()
    }

    @Throws(JOSEException::class)
    fun response(vp: Map<String, Any>, now: Instant = Instant.now()): Map<String, Any> {
        // Freshness is checked first, so nothing is built or encrypted for an expired request.
        ensureFresh(now)
        val result = linkedMapOf<String, Any>("vp_token" to vp)
        // State is optional and only present when the requester supplied it, so enforce the exact type
        // before echoing it back in either response envelope shape.
        data["state"]?.let { state ->
            require(state is String)
            result["state"] = state
        }
        // This local data shadows the data property; with a key, the envelope's data is
        // {"response": compact JWE of result}, otherwise it is result itself.
        val data = encryptionKey?.let {
            // The key's kid, when present, is copied into the JWE header. The !! relies on parse
            // having set the method together with the key.
            val header = JWEHeader.Builder(JWEAlgorithm.ECDH_ES, encryptionMethod!!).apply { it.keyID?.let(this::keyID) }.build()
            val payload = Payload(result)
            val jwe = JWEObject(header, payload)
            jwe.encrypt(ECDHEncrypter(it))
            mapOf("response" to jwe.serialize())
        } ?: result
        return mapOf("protocol" to protocol, "data" to data)
    }

    companion object {
        /**
         * The only origin accepted for signed requests.
         */
        const val FRANCE: String = "https://api.playground.france-identite.gouv.fr"
        const val SHOP: String = "https://shop.example"
        const val SIGNED: String = "openid4vp-v1-signed"
        const val UNSIGNED: String = "openid4vp-v1-unsigned"

        @Throws(
            JOSEException::class,
            URISyntaxException::class,
            InvalidAlgorithmParameterException::class,
            NoSuchAlgorithmException::class,
            CertPathValidatorException::class,
            CertificateException::class,
            ParseException::class,
        )
        fun parse(json: String, origin: String, anchors: Set<TrustAnchor>, now: Instant = Instant.now()): DigitalRequest {
            // Input of 65,536 characters or more is rejected before any JSON parsing.
            require(json.length < 65_536)
            // Exactly one DC API request is accepted per invocation.
            val request = JSONObjectUtils.getJSONObjectArray(JSONObjectUtils.parse(json), "requests").single()
            val protocol = JSONObjectUtils.getString(request, "protocol")
            val data = JSONObjectUtils.getJSONObject(request, "data")
            val unsigned = protocol == UNSIGNED
            val (dcql, expiresAt) = if (unsigned) {
                requireSecureWebOrigin(origin)
                data.filterKeys { it != "client_id" && it != "expected_origins" && it != "response_uri" } to null
            } else {
                check(protocol == SIGNED) { "Unsupported protocol" }
                require(origin == FRANCE) { "Unsupported signed origin" }
                require(data.keys == setOf("request"))
                val request = SignedJWT.parse(JSONObjectUtils.getString(data, "request"))
                require(request.header.algorithm == JWSAlgorithm.ES256 && request.header.type?.toString() == "oauth-authz-req+jwt")
                require(request.header.criticalParams.isNullOrEmpty())
                val factory = CertificateFactory.getInstance("X.509")
                // Accept 1..5 certificates; a trailing certificate that is itself a trust anchor is
                // dropped before PKIX validation.
                val chain = checkNotNull(request.header.x509CertChain) { "Missing certificate chain" }
                require(chain.size in 1..5)
                val certs = chain.map {
                    factory.generateCertificate(ByteArrayInputStream(it.decode())) as X509Certificate
                }
                certs.forEach { it.checkValidity(Date.from(now)) }
                val leaf = certs.first()
                // The leaf must not be a CA, since basicConstraints is -1 for non-CA certificates.
                // Its digitalSignature key-usage bit (index 0) must not be cleared; a missing
                // keyUsage extension passes.
                require(leaf.basicConstraints < 0 && leaf.keyUsage?.get(0) != false)
                require(anchors.isNotEmpty())
                val path = certs.dropLast(1).takeIf { certs.last() in anchors.map { it.trustedCert } } ?: certs
                require(path.isNotEmpty())
                val parameters = PKIXParameters(anchors)
                parameters.date = Date.from(now)
                // Revocation is not checked, so validation relies only on anchors, signatures,
                // validity dates and constraints.
                parameters.isRevocationEnabled = false
                CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(path), parameters)
                val key = leaf.publicKey as? ECPublicKey ?: error("Expected EC signing key")
                // Only 256-bit curve keys pass, matching ES256.
                require(key.params.curve.field.fieldSize == 256)
                require(request.verify(ECDSAVerifier(key))) { "Invalid request signature" }
                val claims = request.jwtClaimsSet.toJSONObject()
                val expectedHash = java.util.Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(leaf.encoded))
                // client_id must be "x509_hash:" plus the unpadded base64url SHA-256 of the leaf's
                // DER encoding, and iss must equal it.
                require(claims["client_id"] == "x509_hash:$expectedHash" && claims["iss"] == claims["client_id"])
                require(request.jwtClaimsSet.audience == listOf("https://self-issued.me/v2"))
                require(JSONObjectUtils.getStringList(claims, "expected_origins").contains(origin)) { "Origin mismatch" }
                val issuedAt = checkNotNull(request.jwtClaimsSet.issueTime?.toInstant()) { "Missing iat" }
                val expiry = checkNotNull(request.jwtClaimsSet.expirationTime?.toInstant()) { "Missing exp" }
                // iat may be at most 60 s ahead of now. exp must be in the future, after iat, and
                // at most 900 s later; iat 1000 with exp 1900 passes, exp 1901 fails.
                require(issuedAt <= now.plusSeconds(60) && expiry > now && expiry > issuedAt && expiry.epochSecond - issuedAt.epochSecond <= 900)
                // nbf is optional, but when set it may be at most 60 s in the future.
                require(request.jwtClaimsSet.notBeforeTime == null || request.jwtClaimsSet.notBeforeTime.toInstant() <= now.plusSeconds(60))
                claims to expiry
            }
            require(dcql["response_type"] == "vp_token")
            // All of these keys are refused, whether the request was signed or unsigned.
            require(listOf("transaction_data", "request_uri", "response_uri", "redirect_uri", "presentation_definition").none(dcql::containsKey))
            val nonce = JSONObjectUtils.getString(dcql, "nonce")
            require(nonce.length in 16..256)
            // This type check at parse time lets response assume a present state is a String.
            require(dcql["state"] == null || dcql["state"] is String)
            val mode = dcql["response_mode"]
            require(mode == "dc_api" || mode == "dc_api.jwt")
            val encryptionMethod: EncryptionMethod?
            val encryptionKey: ECKey?
            if (mode == "dc_api.jwt") {
                val metadata = JSONObjectUtils.getJSONObject(dcql, "client_metadata")
                // If the metadata lists no enc values, A128GCM is assumed. A256GCM is preferred,
                // so ["A128GCM","A256GCM"] yields A256GCM.
                val supported = if (metadata.containsKey("encrypted_response_enc_values_supported")) JSONObjectUtils.getStringList(metadata, "encrypted_response_enc_values_supported") else listOf("A128GCM")
                encryptionMethod = listOf(EncryptionMethod.A256GCM, EncryptionMethod.A128GCM).firstOrNull { it.name in supported }
                    ?: error("Unsupported encryption")
                // Pick the first public P-256 ECDH-ES key that may be used for key agreement.
                encryptionKey = (JWKSet.parse(JSONObjectUtils.getJSONObject(metadata, "jwks")).keys.filterIsInstance<ECKey>().firstOrNull {
                    // Keys must be P-256 and explicitly marked ECDH-ES. The use must be absent or
                    // "enc", and key operations must be absent or limited to deriveKey and
                    // deriveBits.
                    it.curve == Curve.P_256 && it.algorithm == JWEAlgorithm.ECDH_ES && !it.isPrivate && (it.keyUse == null || it.keyUse.identifier() == "enc") &&
                        (it.keyOperations.isNullOrEmpty() || it.keyOperations.all { operation -> operation.identifier() in setOf("deriveKey", "deriveBits") })
                } ?: error("No supported encryption key")).also { it.toECPublicKey() }
            } else {
                encryptionMethod = null
                encryptionKey = null
            }
            return DigitalRequest(protocol, origin, dcql, nonce, encryptionKey, encryptionMethod, expiresAt)
        }

        private fun requireSecureWebOrigin(origin: String) {
            val uri = URI(origin)
            // The origin must be https with a host and carry no user info, path, query or
            // fragment; a trailing slash gives path "/" and is rejected. Port -1 means no explicit
            // port.
            require(uri.scheme.equals("https", ignoreCase = true) && uri.host != null && uri.rawUserInfo == null && uri.rawPath.isNullOrEmpty() && uri.rawQuery == null && uri.rawFragment == null && uri.port in -1..65_535) { "Unsupported unsigned origin" }
        }
    }
}
