// Stand-in for the credential issuer the app gets documents from (https://issuer.proxy.wallet.example),
// served by LocalBackend's HTTP server: OpenID4VCI issuer and authorization server metadata, the
// pre-authorized code grant (with the offer's transaction code) and the authorization code grant
// (PKCE; its sign-in is a plain stand-in that approves at once), and a credential endpoint that
// issues ISO 18013-5 mdocs (IssuerSigned whose MSO digests the items, holds the device key of the
// wallet's proof and is signed (COSE_Sign1) by this issuer's key) and SD-JWT VCs (sdjwt-kt: the
// holder's claims selectively disclosable, cnf the proof's key, ES256 by the same issuer key). The
// backend asks it to check the PID proofs that wallets send with a passport read.
package localbackend

import COSE.Message
import COSE.MessageTag
import COSE.OneKey
import COSE.Sign1Message
import com.android.identity.crypto.EcPublicKey
import com.android.identity.mdoc.mso.generateIssuerSigned
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.sdjwt.NimbusSdJwtOps
import eu.europa.ec.eudi.sdjwt.SdJwtFactory
import eu.europa.ec.eudi.sdjwt.cnf
import eu.europa.ec.eudi.sdjwt.sdJwt
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

internal class CredentialIssuer(private val backend: LocalBackend, private val attestationKey: ECKey) {

    private val issuerKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** The key whose signature verifiers check on this issuer's SD-JWT VCs. */
    val publicKey: ECPublicKey get() = issuerKey.public as ECPublicKey

    private val random = SecureRandom()
    private val gson = Gson()

    /** Access tokens to the holder whose data they get and the c_nonce that the next proof must carry. */
    private val grants = ConcurrentHashMap<String, Pair<Map<String, Any>, String>>()

    /** Authorization codes to the PKCE challenge and redirect URI they were given for. */
    private val codes = ConcurrentHashMap<String, Pair<String, String>>()

    /** Handles the issuer's paths; false for any other. */
    fun route(exchange: HttpExchange, path: String): Boolean {
        when {
            exchange.requestMethod == "GET" && path == "/.well-known/openid-credential-issuer" -> exchange.reply(200, metadata())
            exchange.requestMethod == "GET" && path == "/.well-known/oauth-authorization-server" -> exchange.reply(200, authorizationServer())
            exchange.requestMethod == "GET" && path == "/issuer/authorize" -> authorize(exchange)
            exchange.requestMethod == "POST" && path == "/issuer/token" -> token(exchange)
            exchange.requestMethod == "POST" && path == "/issuer/credential" -> credential(exchange)
            else -> return false
        }
        return true
    }

    private fun metadata() = mapOf(
        "credential_issuer" to ISSUER,
        "credential_endpoint" to "$ISSUER/issuer/credential",
        "display" to listOf(mapOf("name" to "EDIM local issuer", "locale" to "lv")),
        "credential_configurations_supported" to (CONFIGURATIONS + SD_JWT_CONFIGURATIONS).mapValues { (id, type) ->
            val sdJwt = id in SD_JWT_CONFIGURATIONS
            mapOf(
                "format" to if (sdJwt) "vc+sd-jwt" else "mso_mdoc",
                (if (sdJwt) "vct" else "doctype") to type,
                "scope" to id,
                "display" to listOf(mapOf("name" to NAMES.getValue(id), "locale" to "lv")),
                "cryptographic_binding_methods_supported" to listOf(if (sdJwt) "jwk" else "cose_key"),
                "proof_types_supported" to mapOf("jwt" to mapOf("proof_signing_alg_values_supported" to listOf("ES256"))),
            )
        },
    )

    private fun authorizationServer() = mapOf(
        "issuer" to ISSUER,
        "authorization_endpoint" to "$ISSUER/issuer/authorize",
        "token_endpoint" to "$ISSUER/issuer/token",
        "response_types_supported" to listOf("code"),
        "grant_types_supported" to listOf("authorization_code", PRE_AUTHORIZED_GRANT),
        "code_challenge_methods_supported" to listOf("S256"),
        "scopes_supported" to CONFIGURATIONS.keys + SD_JWT_CONFIGURATIONS.keys,
    )

    /** The sign-in (a plain stand-in) approves at once and sends the user agent back with a code. */
    private fun authorize(exchange: HttpExchange) {
        val query = form(exchange.requestURI.rawQuery.orEmpty())
        val redirect = query["redirect_uri"] ?: return exchange.reply(400, mapOf("error" to "invalid_request"))
        val challenge = query["code_challenge"] ?: return exchange.reply(400, mapOf("error" to "invalid_request"))
        val code = token().also { codes[it] = challenge to redirect }
        exchange.responseHeaders.add("Location", "$redirect?code=$code&state=${query["state"].orEmpty()}")
        exchange.reply(302, null)
    }

    /** Either grant, by a client whose attestation (if it sends one) is the backend's and unexpired. */
    private fun token(exchange: HttpExchange) {
        val attestation = exchange.requestHeaders.getFirst(CLIENT_ATTESTATION_HEADER)
        if (attestation != null && runCatching {
                SignedJWT.parse(attestation).let { it.verify(ECDSAVerifier(attestationKey)) && it.jwtClaimsSet.expirationTime.after(Date()) }
            }.getOrDefault(false) != true
        ) {
            return exchange.reply(401, mapOf("error" to "invalid_client"))
        }
        val form = form(exchange.requestBody.reader().readText())
        val holder = when (form["grant_type"]) {
            PRE_AUTHORIZED_GRANT -> {
                val code = form["pre-authorized_code"].orEmpty()
                val holder = backend.offers[code] ?: return exchange.reply(400, grantError("Unknown or used pre-authorized code"))
                if (backend.txCodes[code] != form["tx_code"]) return exchange.reply(400, grantError("Wrong transaction code"))
                backend.offers.remove(code)
                backend.txCodes.remove(code)
                holder
            }
            "authorization_code" -> {
                val (challenge, redirect) = codes.remove(form["code"].orEmpty()) ?: return exchange.reply(400, grantError("Unknown code"))
                val verifier = MessageDigest.getInstance("SHA-256").digest(form["code_verifier"].orEmpty().toByteArray())
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(verifier) != challenge || redirect != form["redirect_uri"]) {
                    return exchange.reply(400, grantError("PKCE or redirect mismatch"))
                }
                mapOf("name" to SIGNED_IN_PERSON)
            }
            else -> return exchange.reply(400, mapOf("error" to "unsupported_grant_type"))
        }
        val accessToken = token()
        val nonce = token().also { grants[accessToken] = holder to it }
        exchange.reply(
            200,
            mapOf("access_token" to accessToken, "token_type" to "Bearer", "expires_in" to 3600, "c_nonce" to nonce, "c_nonce_expires_in" to 300),
        )
    }

    /** One mdoc or SD-JWT VC of the requested configuration, bound to the key of a proof that carries the grant's c_nonce. */
    private fun credential(exchange: HttpExchange) {
        val accessToken = exchange.requestHeaders.getFirst("Authorization")?.substringAfter(' ')
        val (holder, nonce) = accessToken?.let(grants::get) ?: return exchange.reply(401, mapOf("error" to "invalid_token"))
        val request = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        val vct = request["vct"]?.asString?.takeIf { it in SD_JWT_CONFIGURATIONS.values }
        val docType = request["credential_configuration_id"]?.asString?.let(CONFIGURATIONS::get) ?: request["doctype"]?.asString
        if (vct == null && (docType == null || docType !in CONFIGURATIONS.values)) return exchange.reply(400, mapOf("error" to "unsupported_credential_type"))
        val proof = request.getAsJsonObject("proof")?.get("jwt")?.asString?.let { runCatching { SignedJWT.parse(it) }.getOrNull() }
        val deviceKey = proof?.header?.jwk as? ECKey
        val proofValid = deviceKey != null && proof.header.type?.type == "openid4vci-proof+jwt" &&
            proof.verify(ECDSAVerifier(deviceKey)) && proof.jwtClaimsSet.audience == listOf(ISSUER) &&
            proof.jwtClaimsSet.getStringClaim("nonce") == nonce
        val nextNonce = token().also { grants[accessToken] = holder to it }
        if (!proofValid) return exchange.reply(400, mapOf("error" to "invalid_proof", "c_nonce" to nextNonce, "c_nonce_expires_in" to 300))
        val credential = if (vct != null) {
            sdJwtVc(vct, holder, deviceKey!!)
        } else {
            val nameSpaces = mapOf(docType!! to holder.mapValues { CBORObject.FromObject(it.value) })
            val issuerSigned = generateIssuerSigned(docType, nameSpaces, EcPublicKey(deviceKey!!.toECPublicKey()), issuerKey, VALIDITY_DAYS)
            Base64.getUrlEncoder().withoutPadding().encodeToString(issuerSigned)
        }
        exchange.reply(200, mapOf("credentials" to listOf(mapOf("credential" to credential))))
    }

    /** An SD-JWT VC (compact serialisation) of the holder's claims, each selectively disclosable, bound to deviceKey. */
    private fun sdJwtVc(vct: String, holder: Map<String, Any>, deviceKey: ECKey): String = runBlocking {
        val now = Instant.now()
        val issued = NimbusSdJwtOps.issuer(SdJwtFactory.Default, ECDSASigner(issuerKey.private as ECPrivateKey), JWSAlgorithm.ES256) {
            type(JOSEObjectType("vc+sd-jwt"))
        }.issue(
            sdJwt {
                claim("iss", ISSUER)
                claim("vct", vct)
                claim("iat", now.epochSecond)
                claim("exp", now.plus(VALIDITY_DAYS, ChronoUnit.DAYS).epochSecond)
                cnf(deviceKey.toPublicJWK())
                holder.forEach { (name, value) -> sdClaim(name, value.toString()) }
            },
        ).getOrThrow()
        with(NimbusSdJwtOps) { issued.serialize() }
    }

    /**
     * The personal number a wallet shows in its PID proof: Base64 of CBOR [the PID's issuerAuth, its
     * personal_administrative_number IssuerSignedItemBytes, a DER signature over [signed]]. Null
     * unless this issuer signed the PID, the item is one of it and the PID's device key signed.
     */
    fun provenPersonalNumber(proof: String, signed: ByteArray): String? = runCatching {
        val (issuerAuth, itemBytes, signature) = CBORObject.DecodeFromBytes(Base64.getDecoder().decode(proof)).values.toList()
        val sign1 = Message.DecodeFromBytes(issuerAuth.EncodeToBytes(), MessageTag.Sign1) as Sign1Message
        val mso = CBORObject.DecodeFromBytes(CBORObject.DecodeFromBytes(sign1.GetContent()).GetByteString())
        val item = CBORObject.DecodeFromBytes(itemBytes.GetByteString())
        val digest = mso["valueDigests"][PID][item["digestID"]].GetByteString()
        val deviceSigned = Signature.getInstance("SHA256withECDSA").run {
            initVerify(OneKey(mso["deviceKeyInfo"]["deviceKey"]).AsPublicKey())
            update(signed)
            verify(signature.GetByteString())
        }
        item["elementValue"].AsString().takeIf {
            sign1.validate(OneKey(issuerKey.public, null)) && deviceSigned && mso["docType"].AsString() == PID &&
                item["elementIdentifier"].AsString() == "personal_administrative_number" &&
                MessageDigest.isEqual(digest, MessageDigest.getInstance("SHA-256").digest(itemBytes.EncodeToBytes()))
        }
    }.getOrNull()

    private fun grantError(description: String) = mapOf("error" to "invalid_grant", "error_description" to description)

    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun HttpExchange.reply(status: Int, body: Any?) = with(backend) { reply(status, body) }

    companion object {
        /** The issuer's identifier: the app's issuer URL, whose host the backend setting points here. */
        const val ISSUER = "https://issuer.proxy.wallet.example"

        /** Credential configurations by id, with their mdoc docType. */
        val CONFIGURATIONS = mapOf(
            "eu.europa.ec.eudi.pid_mdoc" to "eu.europa.ec.eudi.pid.1",
            "photo_id" to "org.iso.23220.photoid.1",
        )

        /** SD-JWT VC credential configurations by id, with their vct. */
        val SD_JWT_CONFIGURATIONS = mapOf("eu.europa.ec.eudi.pid_jwt_vc" to "urn:eu.europa.ec.eudi:pid:1")

        private val NAMES = mapOf(
            "eu.europa.ec.eudi.pid_mdoc" to "Personas apliecinājums",
            "eu.europa.ec.eudi.pid_jwt_vc" to "Personas apliecinājums (SD-JWT)",
            "photo_id" to "Foto identitātes dokuments",
        )

        const val PRE_AUTHORIZED_GRANT = "urn:ietf:params:oauth:grant-type:pre-authorized_code"
        private const val CLIENT_ATTESTATION_HEADER = "OAuth-Client-Attestation"
        private const val PID = "eu.europa.ec.eudi.pid.1"
        private const val SIGNED_IN_PERSON = "Jānis Bērziņš"
        private const val VALIDITY_DAYS = 365L
    }
}
