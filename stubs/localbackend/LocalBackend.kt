// Stand-in for the outside servers the app calls (the wallet backend with its attestation and
// PhotoID endpoints): one small HTTP server on this machine that does their work. Point the app at
// it with the system property lv.sollevel.backendUrl set to url.
package localbackend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File

class LocalBackend : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val signingKey: ECKey = ECKeyGenerator(Curve.P_256).keyID("local-backend").generate()
    private val random = SecureRandom()
    private val gson = Gson()

    /** Nonces handed out and not yet used. */
    private val nonces = ConcurrentHashMap.newKeySet<String>()

    /** Registered wallet instances by the thumbprint of their key. */
    internal val instances = ConcurrentHashMap.newKeySet<String>()

    /** Credential offers by their pre-authorized code: the holder data they were made from. */
    val offers = ConcurrentHashMap<String, Map<String, String>>()

    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    fun start(): LocalBackend {
        server.createContext("/") { exchange ->
            exchange.use {
                runCatching { route(it) }.onFailure { error -> it.reply(500, mapOf("error" to error.toString())) }
            }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        when {
            exchange.requestMethod == "POST" && path == "/wallet/nonce" -> nonce(exchange)
            exchange.requestMethod == "POST" && path == "/wallet/instance" -> registerInstance(exchange)
            exchange.requestMethod == "POST" && path == "/token" -> walletUnitAttestation(exchange)
            exchange.requestMethod == "POST" && path == "/wallet/1.0/photoid/passport" -> photoIdOffer(exchange)
            else -> exchange.reply(404, mapOf("error" to "not_found"))
        }
    }

    private fun nonce(exchange: HttpExchange) {
        val nonce = randomToken()
        nonces += nonce
        exchange.reply(200, mapOf("nonce" to nonce))
    }

    /** The proof must be signed by the key in its header and carry a nonce of ours, once. */
    private fun registerInstance(exchange: HttpExchange) {
        val body = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        val proof = verifiedBySelf(body["proof"].asString)
        val nonce = body["nonce"].asString
        if (proof == null || proof.jwtClaimsSet.getStringClaim("nonce") != nonce || !nonces.remove(nonce)) {
            return exchange.reply(400, mapOf("error" to "invalid_proof"))
        }
        instances += proof.header.jwk.computeThumbprint().toString()
        exchange.reply(200, null)
    }

    /** JWT-bearer grant: an assertion signed by a registered instance key gets an attestation. */
    private fun walletUnitAttestation(exchange: HttpExchange) {
        val form = exchange.requestBody.reader().readText().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val assertion = form["assertion"]?.let(::verifiedBySelf)
        if (form["grant_type"] != JWT_BEARER_GRANT || assertion == null) {
            return exchange.reply(400, mapOf("error" to "invalid_grant"))
        }
        val instanceKey = assertion.header.jwk
        if (instanceKey.computeThumbprint().toString() !in instances) {
            return exchange.reply(400, mapOf("error" to "unknown_instance"))
        }
        val now = System.currentTimeMillis()
        val claims = JWTClaimsSet.Builder()
            .issuer(url)
            .subject(instanceKey.computeThumbprint().toString())
            .claim("cnf", mapOf("jwk" to instanceKey.toPublicJWK().toJSONObject()))
            .issueTime(Date(now))
            .expirationTime(Date(now + ATTESTATION_LIFETIME_MS))
            .build()
        val header = JWSHeader.Builder(JWSAlgorithm.ES256).type(JOSEObjectType("key-attestation+jwt")).keyID(signingKey.keyID).build()
        val attestation = SignedJWT(header, claims).apply { sign(ECDSASigner(signingKey)) }.serialize()
        exchange.reply(200, mapOf("wallet_attestation" to attestation))
    }

    /**
     * PhotoID from a passport read: a valid wallet unit attestation of a known instance, and
     * DG1 and DG2 whose hashes are the ones the SOD lists. Answers a credential offer for the
     * holder named in DG1.
     */
    private fun photoIdOffer(exchange: HttpExchange) {
        val attestation = exchange.requestHeaders.getFirst("Authorization")
            ?.removePrefix("Bearer ")
            ?.let { runCatching { SignedJWT.parse(it) }.getOrNull() }
            ?.takeIf { it.verify(ECDSAVerifier(signingKey.toPublicJWK())) && it.jwtClaimsSet.expirationTime.after(Date()) }
            ?: return exchange.reply(401, mapOf("error" to "invalid_wallet_attestation"))
        if (attestation.jwtClaimsSet.subject !in instances) {
            return exchange.reply(404, mapOf("error" to "unknown_instance"))
        }
        val evidence = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        val (dg1, dg2, sod) = listOf("dg1", "dg2", "sod").map { name ->
            evidence[name]?.asString?.takeIf { it.isNotEmpty() }?.let { Base64.getDecoder().decode(it) }
                ?: return exchange.reply(400, mapOf("error" to "missing_$name"))
        }
        val securityObject = SODFile(ByteArrayInputStream(sod))
        val digest = MessageDigest.getInstance(securityObject.digestAlgorithm)
        val hashes = securityObject.dataGroupHashes
        if (!MessageDigest.isEqual(hashes[1], digest.digest(dg1)) || !MessageDigest.isEqual(hashes[2], digest.digest(dg2))) {
            return exchange.reply(400, mapOf("error" to "evidence_mismatch"))
        }
        val mrz = DG1File(ByteArrayInputStream(dg1)).mrzInfo
        val code = randomToken()
        offers[code] = mapOf(
            "document_number" to mrz.documentNumber,
            "family_name" to mrz.primaryIdentifier,
            "given_name" to mrz.secondaryIdentifier.replace('<', ' ').trim(),
            "birth_date" to mrz.dateOfBirth,
            "nationality" to mrz.nationality,
        )
        exchange.reply(200, mapOf("urlData" to credentialOffer(code)))
    }

    private fun credentialOffer(code: String): String {
        val offer = mapOf(
            "credential_issuer" to "${url}issuer",
            "credential_configuration_ids" to listOf("photo_id"),
            "grants" to mapOf(PRE_AUTHORIZED_GRANT to mapOf("pre-authorized_code" to code)),
        )
        return "openid-credential-offer://?credential_offer=" + URLEncoder.encode(gson.toJson(offer), "UTF-8")
    }

    /** The JWT when it is signed by the key in its own header, else null. */
    private fun verifiedBySelf(jwt: String): SignedJWT? = runCatching {
        SignedJWT.parse(jwt).takeIf { it.verify(ECDSAVerifier(it.header.jwk as ECKey)) }
    }.getOrNull()

    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun HttpExchange.reply(status: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        if (body != null) responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.write(bytes)
    }

    private companion object {
        const val JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer"
        const val PRE_AUTHORIZED_GRANT = "urn:ietf:params:oauth:grant-type:pre-authorized_code"
        const val ATTESTATION_LIFETIME_MS = 60 * 60 * 1000L
    }
}
