// Stand-in for the outside servers the app calls (the wallet backend with its attestation, PhotoID,
// document offer and eParaksts endpoints, the eParaksts sign-in page, and the trust registry's
// current snapshot) and the credential issuer (CredentialIssuer): one small HTTP server on this
// machine that does their work. Point the app at it with the system property
// lv.sollevel.backendUrl set to url.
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
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import java.io.ByteArrayOutputStream
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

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
    val offers = ConcurrentHashMap<String, Map<String, Any>>()

    /** The transaction codes that offers (by pre-authorized code) ask for. */
    val txCodes = ConcurrentHashMap<String, String>()

    private val issuer = CredentialIssuer(this, signingKey.toPublicJWK())

    /** The backend's test person, whom the eParaksts sign-in page signs in: PID claims as the local issuer issues them. */
    @Volatile
    var testPerson = mapOf(
        "family_name" to "BĒRZIŅŠ", "given_name" to "JĀNIS", "birth_date" to "1990-05-01", "personal_administrative_number" to "010590-12345",
    )

    /** Backend sessions: token to the signed-in person's PID claims. The eParaksts sign-in opens them. */
    internal val sessions = ConcurrentHashMap<String, Map<String, String>>()

    /** eParaksts sign-in codes handed out and not yet used. */
    private val signInCodes = ConcurrentHashMap.newKeySet<String>()

    /** Signed containers by request id. */
    private val containers = ConcurrentHashMap<String, ByteArray>()

    /** The trust registry's current snapshot (made by TrustRegistry.snapshot); none is published until set. */
    @Volatile
    var trustSnapshot: String? = null

    /** The OpenID4VP verifier served under /verifier/, named by host (its certificate names localhost). */
    val verifier = LocalVerifier({ "http://localhost:${server.address.port}/" }, issuer.publicKey)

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
        if (issuer.route(exchange, path)) return
        when {
            exchange.requestMethod == "POST" && path == "/wallet/nonce" -> nonce(exchange)
            exchange.requestMethod == "POST" && path == "/wallet/instance" -> registerInstance(exchange)
            exchange.requestMethod == "POST" && path == "/token" -> walletUnitAttestation(exchange)
            exchange.requestMethod == "POST" && path == "/wallet/1.0/photoid/passport" -> photoIdOffer(exchange)
            exchange.requestMethod == "GET" && path == "/eparaksts/sign-in" -> eParakstsSignIn(exchange)
            exchange.requestMethod == "GET" && path == "/wallet/eparaksts/identities/url" -> eParakstsSignInUrl(exchange)
            exchange.requestMethod == "POST" && path == "/wallet/eparaksts/validate" -> validateContainer(exchange)
            exchange.requestMethod == "GET" && path == "/v1/snapshots/current" ->
                trustSnapshot?.let { exchange.replyBytes(200, it.toByteArray(), "application/jose+json") }
                    ?: exchange.reply(404, mapOf("error" to "no_snapshot"))
            path.startsWith("/verifier/") && verifier.handle(exchange, path) -> Unit
            else -> routeSession(exchange, path)
        }
    }

    /** Calls made within a backend session, whose token comes as the Bearer. */
    private fun routeSession(exchange: HttpExchange, path: String) {
        val session = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val holder = session?.let(sessions::get) ?: return exchange.reply(401, mapOf("error" to "invalid_session"))
        val person = "${holder["given_name"]} ${holder["family_name"]}"
        val segments = path.removePrefix("/").split('/')
        when {
            exchange.requestMethod == "GET" && path.startsWith("/wallet/1.0/offer/") ->
                exchange.reply(200, mapOf("urlData" to credentialOffer(newOffer(holder), "eu.europa.ec.eudi.${segments.last()}_mdoc")))
            exchange.requestMethod == "GET" && path == "/wallet/eparaksts/identities" -> eParakstsIdentities(exchange, session, person)
            exchange.requestMethod == "POST" && (path == "/wallet/eparaksts/sign" || path == "/wallet/eparaksts/eseal") ->
                sign(exchange, person, seal = path.endsWith("eseal"))
            exchange.requestMethod == "GET" && path.startsWith("/wallet/eparaksts/download/") ->
                containers[segments.last()]?.let { exchange.replyBytes(200, it, ASIC_E) }
                    ?: exchange.reply(404, mapOf("error" to "unknown_request"))
            exchange.requestMethod == "DELETE" && segments.size == 4 && segments[1] == "eparaksts" ->
                exchange.reply(if (containers.remove(segments[3]) != null) 200 else 404, null)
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
     * PhotoID from a passport read: a valid wallet unit attestation of a known instance, DG1 and
     * DG2 whose hashes are the ones the SOD lists, and a proof of the wallet's PID whose personal
     * number is DG1's. Answers a credential offer for the holder named in DG1.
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
        val personalNumber = evidence["pidProof"]?.asString?.let { issuer.provenPersonalNumber(it, sod) }
        if (personalNumber == null || personalNumber != mrz.personalNumber) {
            return exchange.reply(403, mapOf("error" to "pid_mismatch"))
        }
        val code = newOffer(
            mapOf(
                "document_number" to mrz.documentNumber,
                "family_name" to mrz.primaryIdentifier,
                "given_name" to mrz.secondaryIdentifier.replace('<', ' ').trim(),
                "birth_date" to fullDate(mrz.dateOfBirth),
                "nationality" to mrz.nationality,
                "portrait" to DG2File(ByteArrayInputStream(dg2)).faceInfos.first().faceImageInfos.first().imageInputStream.readBytes(),
            ),
        )
        exchange.reply(200, mapOf("urlData" to credentialOffer(code, "photo_id")))
    }

    /** An MRZ birth date (YYMMDD) as a full date: the latest such day that is not in the future. */
    private fun fullDate(mrzDate: String): String =
        LocalDate.parse(mrzDate, DateTimeFormatter.ofPattern("yyMMdd")).let { if (it.isAfter(LocalDate.now())) it.minusYears(100) else it }.toString()

    private fun newOffer(holder: Map<String, Any>): String = randomToken().also { offers[it] = holder }

    /** A credential offer of the configuration for the holder, asking for txCode when one is given. */
    fun offer(holder: Map<String, Any>, configurationId: String, txCode: String? = null): String =
        credentialOffer(newOffer(holder).also { code -> txCode?.let { txCodes[code] = it } }, configurationId)

    private fun credentialOffer(code: String, configurationId: String): String {
        val grant = mapOf("pre-authorized_code" to code) +
            txCodes[code]?.let { mapOf("tx_code" to mapOf("length" to it.length, "input_mode" to "numeric")) }.orEmpty()
        val offer = mapOf(
            "credential_issuer" to CredentialIssuer.ISSUER,
            "credential_configuration_ids" to listOf(configurationId),
            "grants" to mapOf(CredentialIssuer.PRE_AUTHORIZED_GRANT to grant),
        )
        return "openid-credential-offer://?credential_offer=" + URLEncoder.encode(gson.toJson(offer), "UTF-8")
    }

    /** Where the app sends the user to sign in to eParaksts, which begins a session; the page returns to redirectUrl. */
    private fun eParakstsSignInUrl(exchange: HttpExchange) {
        val redirect = query(exchange)["redirectUrl"] ?: return exchange.reply(400, mapOf("error" to "missing_redirect"))
        val code = randomToken().also { signInCodes += it }
        val signIn = "${url}eparaksts/sign-in?code=$code&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")
        exchange.reply(200, mapOf("redirectUrl" to signIn))
    }

    /** The sign-in service (a plain stand-in): signs the test person in at once, opens their session
     *  and returns to the app with its token. */
    private fun eParakstsSignIn(exchange: HttpExchange) {
        val query = query(exchange)
        if (query["code"]?.let(signInCodes::remove) != true) return exchange.reply(400, mapOf("error" to "invalid_code"))
        val token = randomToken().also { sessions[it] = testPerson }
        exchange.responseHeaders.add("Location", "${query["redirect_uri"]}?token=$token")
        exchange.reply(302, null)
    }

    /** The signing identities (e-signature and e-seal) of the person signed in with the token: the session's. */
    private fun eParakstsIdentities(exchange: HttpExchange, session: String, person: String) {
        if (query(exchange)["token"] != session) return exchange.reply(401, mapOf("error" to "invalid_token"))
        fun identity(kind: String) = mapOf(
            "Sid" to "$kind-" + UUID.nameUUIDFromBytes(person.toByteArray()),
            "cn" to person,
            "IssuedOn" to "2026-01-01T00:00:00Z",
            "ExpiresOn" to "2031-01-01T00:00:00Z",
        )
        exchange.reply(200, mapOf("eSign" to listOf(identity("sign")), "eSeal" to listOf(identity("seal"))))
    }

    /**
     * Signs or seals the uploaded file: an ASiC-E container with the file and a JWS of the
     * server's key over the file's SHA-256, naming the signer.
     */
    private fun sign(exchange: HttpExchange, person: String, seal: Boolean) {
        val parts = multipart(exchange)
        val request = parts["json"]?.let { gson.fromJson(String(it.second), JsonObject::class.java) }
        val file = parts["file"] ?: return exchange.reply(400, mapOf("error" to "missing_file"))
        if (request?.get("sid")?.asString.isNullOrEmpty()) return exchange.reply(400, mapOf("error" to "missing_sid"))
        val name = file.first ?: "document"
        val claims = JWTClaimsSet.Builder()
            .subject(if (seal) "e-seal: $person" else person)
            .claim("file", name)
            .claim("sha256", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(file.second)))
            .issueTime(Date())
            .build()
        val signature = SignedJWT(JWSHeader.Builder(JWSAlgorithm.ES256).keyID(signingKey.keyID).build(), claims)
            .apply { sign(ECDSASigner(signingKey)) }
            .serialize()
        val container = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                listOf("mimetype" to ASIC_E.toByteArray(), name to file.second, SIGNATURE_ENTRY to signature.toByteArray())
                    .forEach { (entry, content) -> zip.putNextEntry(ZipEntry(entry)); zip.write(content); zip.closeEntry() }
            }
        }.toByteArray()
        val requestId = UUID.randomUUID().toString()
        containers[requestId] = container
        exchange.reply(200, mapOf("requestId" to requestId))
    }

    /** Checks that each signature of a container of ours covers a file that it holds, unchanged. */
    private fun validateContainer(exchange: HttpExchange) {
        val container = multipart(exchange)["file"]?.second ?: return exchange.reply(400, mapOf("error" to "missing_file"))
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(container)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        val signature = entries[SIGNATURE_ENTRY]?.let { runCatching { SignedJWT.parse(String(it)) }.getOrNull() }
        val files = entries.keys.filter { it != "mimetype" && it != SIGNATURE_ENTRY }
        val valid = signature != null && signature.verify(ECDSAVerifier(signingKey.toPublicJWK())) &&
            entries[signature.jwtClaimsSet.getStringClaim("file")]?.let {
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(it)) ==
                    signature.jwtClaimsSet.getStringClaim("sha256")
            } == true
        exchange.reply(200, mapOf("valid" to valid, "signers" to listOfNotNull(signature?.jwtClaimsSet?.subject), "files" to files))
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /** multipart/form-data parts by name: their file name (if any) and content. */
    private fun multipart(exchange: HttpExchange): Map<String, Pair<String?, ByteArray>> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        val body = exchange.requestBody.readBytes()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            name to (Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) to content)
        }
    }

    /** The JWT when it is signed by the key in its own header, else null. */
    private fun verifiedBySelf(jwt: String): SignedJWT? = runCatching {
        SignedJWT.parse(jwt).takeIf { it.verify(ECDSAVerifier(it.header.jwk as ECKey)) }
    }.getOrNull()

    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    internal fun HttpExchange.reply(status: Int, body: Any?) =
        replyBytes(status, body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0), "application/json")

    private fun HttpExchange.replyBytes(status: Int, bytes: ByteArray, contentType: String) {
        if (bytes.isNotEmpty()) responseHeaders.add("Content-Type", contentType)
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.write(bytes)
    }

    private companion object {
        const val JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer"
        const val ATTESTATION_LIFETIME_MS = 60 * 60 * 1000L
        const val ASIC_E = "application/vnd.etsi.asic-e+zip"
        const val SIGNATURE_ENTRY = "META-INF/signatures.jws"
    }
}
