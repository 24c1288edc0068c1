// Stand-in for an OpenID4VP verifier (and the payment service behind a paying verifier), served by
// LocalBackend under /verifier/: it makes signed requests for mdoc or SD-JWT VC claims (DCQL, passed
// by reference, client id x509_san_dns of this host with a certificate from its own demo CA), checks
// what is posted to its direct_post endpoint - DeviceResponses (state, claims asked for, MSO digests,
// the device signature over the OpenID4VP session transcript) or SD-JWT VC presentations (sdjwt-kt:
// the issuer's signature, disclosures against its digests, the key-binding JWT by the cnf key with
// this client id, the nonce and sd_hash) - and answers with a redirect_uri; for a payment the
// redirect is on a /complete/ path and the payment's status is served on /status/.
package localbackend

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.util.Base64
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.upokecenter.cbor.CBORObject
import com.upokecenter.cbor.CBORType
import eu.europa.ec.eudi.sdjwt.KeyBindingVerifier
import eu.europa.ec.eudi.sdjwt.NimbusSdJwtOps
import java.math.BigInteger
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import localdevices.deviceSignatureVerifies
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** [sdJwtIssuerKey] is the key of the SD-JWT VC issuer it trusts. */
class LocalVerifier(private val baseUrl: () -> String, private val sdJwtIssuerKey: ECPublicKey) {

    /** One presentation the verifier asked for (of an SD-JWT VC: docType is the vct, claims are [vct, name]), and what it received. */
    class Transaction(
        val id: String,
        val docType: String,
        val claims: List<Pair<String, String>>,
        val payment: Boolean,
        val nonce: String,
        val sdJwt: Boolean = false,
    ) {
        /** The disclosed elements by identifier (text, or the value as JSON), once a response was accepted. */
        @Volatile
        var disclosed: Map<String, String>? = null
    }

    private val gson = Gson()
    private val caKeys = ecKeyPair()
    private val caCertificate = certificate("CN=Local Verifier CA", caKeys, caKeys, ca = true)
    private val keys = ecKeyPair()
    private val certificate = certificate("CN=$HOST", keys, caKeys, ca = false)
    val transactions = ConcurrentHashMap<String, Transaction>()

    private val clientId get() = "x509_san_dns:$HOST"

    /** Starts a presentation of claims ([namespace, element]) of a docType; the openid4vp URI the wallet opens. */
    fun newPresentation(docType: String, claims: List<Pair<String, String>>, payment: Boolean = false): String =
        open(Transaction(UUID.randomUUID().toString(), docType, claims, payment, UUID.randomUUID().toString()))

    /** Starts a presentation of top-level claims of an SD-JWT VC of type vct; the openid4vp URI the wallet opens. */
    fun newSdJwtPresentation(vct: String, claims: List<String>): String =
        open(Transaction(UUID.randomUUID().toString(), vct, claims.map { vct to it }, false, UUID.randomUUID().toString(), sdJwt = true))

    private fun open(transaction: Transaction): String {
        transactions[transaction.id] = transaction
        return "openid4vp://?client_id=${encode(clientId)}&request_uri=${encode("${baseUrl()}verifier/request/${transaction.id}")}"
    }

    /** Serves the verifier's paths; false for paths that are not its own. */
    fun handle(exchange: HttpExchange, path: String): Boolean {
        val segments = path.removePrefix("/verifier/").split('/')
        val transaction = transactions[segments.last()]
        when {
            transaction == null -> reply(exchange, 404, mapOf("error" to "unknown_transaction"))
            exchange.requestMethod == "GET" && segments[0] == "request" ->
                replyBytes(exchange, 200, requestObject(transaction).toByteArray(), "application/oauth-authz-req+jwt")
            exchange.requestMethod == "POST" && segments[0] == "response" -> receive(exchange, transaction)
            exchange.requestMethod == "GET" && segments[0] == "payments" && segments[1] == "status" ->
                reply(exchange, 200, mapOf("status" to if (transaction.disclosed != null) "PAID" else "PENDING"))
            // Any other GET on a known transaction id gets a plain "Done" page. This includes the
            // done and payments/complete redirect targets.
            exchange.requestMethod == "GET" -> replyBytes(exchange, 200, "Done".toByteArray(), "text/plain")
            else -> return false
        }
        return true
    }

    private fun requestObject(transaction: Transaction): String {
        val credential = if (transaction.sdJwt) {
            mapOf(
                "id" to QUERY_ID,
                "format" to "dc+sd-jwt",
                "meta" to mapOf("vct_values" to listOf(transaction.docType)),
                "claims" to transaction.claims.map { (_, name) -> mapOf("path" to listOf(name)) },
            )
        } else {
            mapOf(
                "id" to QUERY_ID,
                "format" to "mso_mdoc",
                "meta" to mapOf("doctype_value" to transaction.docType),
                "claims" to transaction.claims.map { (namespace, element) -> mapOf("namespace" to namespace, "claim_name" to element) },
            )
        }
        val dcql = mapOf("credentials" to listOf(credential))
        val claims = JWTClaimsSet.Builder()
            .issuer(clientId)
            .audience("https://self-issued.me/v2")
            .issueTime(Date())
            .claim("client_id", clientId)
            .claim("response_type", "vp_token")
            .claim("response_mode", "direct_post")
            .claim("response_uri", responseUri(transaction))
            .claim("nonce", transaction.nonce)
            .claim("state", transaction.id)
            .claim("dcql_query", gson.fromJson(gson.toJson(dcql), Map::class.java))
            .build()
        val header = JWSHeader.Builder(JWSAlgorithm.ES256)
            .type(JOSEObjectType("oauth-authz-req+jwt"))
            .x509CertChain(listOf(Base64.encode(certificate.encoded), Base64.encode(caCertificate.encoded)))
            .build()
        return SignedJWT(header, claims).apply { sign(ECDSASigner(keys.private as ECPrivateKey)) }.serialize()
    }

    private fun responseUri(transaction: Transaction) = "${baseUrl()}verifier/response/${transaction.id}"

    /** Checks the posted vp_token; accepted responses are answered with the redirect_uri. */
    private fun receive(exchange: HttpExchange, transaction: Transaction) {
        val form = exchange.requestBody.readBytes().decodeToString().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val disclosed = runCatching {
            require(form["state"] == transaction.id) { "state does not match" }
            // Each transaction takes a single response, so a second post is answered with 400.
            require(transaction.disclosed == null) { "already answered" }
            val token = JsonParser.parseString(form["vp_token"]).asJsonObject[QUERY_ID]
                ?: throw IllegalArgumentException("no presentation for $QUERY_ID")
            val presentation = if (token.isJsonArray) token.asJsonArray[0].asString else token.asString
            if (transaction.sdJwt) verifySdJwt(transaction, presentation) else verifyDeviceResponse(transaction, java.util.Base64.getUrlDecoder().decode(presentation))
        }.getOrElse { return reply(exchange, 400, mapOf("error" to "invalid_request", "error_description" to it.message)) }
        transaction.disclosed = disclosed
        val redirect = if (transaction.payment) "payments/complete" else "done"
        reply(exchange, 200, mapOf("redirect_uri" to "${baseUrl()}verifier/$redirect/${transaction.id}"))
    }

    private fun verifyDeviceResponse(transaction: Transaction, bytes: ByteArray): Map<String, String> {
        // A full mdoc verifier checks more than this stub does. Here only a DeviceResponse with
        // exactly one document is taken, and the issuerAuth COSE_Sign1 is never checked: its
        // signature, its certificate chain and the MSO's validity period are ignored. Only the
        // value digests and the device signature are verified.
        val document = CBORObject.DecodeFromBytes(bytes)["documents"].values.single()
        require(document["docType"].AsString() == transaction.docType) { "wrong docType" }
        val issuerAuth = document["issuerSigned"]["issuerAuth"]
        val mso = CBORObject.DecodeFromBytes(CBORObject.DecodeFromBytes(issuerAuth[2].GetByteString()).GetByteString())
        val disclosed = mutableMapOf<String, String>()
        document["issuerSigned"]["nameSpaces"].entries.forEach { (namespace, items) ->
            items.values.forEach { itemBytes ->
                val item = CBORObject.DecodeFromBytes(itemBytes.GetByteString())
                val digest = mso["valueDigests"][namespace][item["digestID"]]?.GetByteString()
                require(digest != null && MessageDigest.isEqual(digest, sha256(itemBytes.EncodeToBytes()))) { "digest mismatch" }
                val element = item["elementIdentifier"].AsString()
                require(namespace.AsString() to element in transaction.claims) { "$element was not asked for" }
                disclosed[element] = item["elementValue"].let { if (it.type == CBORType.TextString) it.AsString() else it.ToJSONString() }
            }
        }
        require(disclosed.isNotEmpty()) { "nothing disclosed" }
        val verified = deviceSignatureVerifies(document, sessionTranscript(transaction), deviceKey(mso["deviceKeyInfo"]["deviceKey"]))
        require(verified) { "device signature does not verify" }
        return disclosed
    }

    /** The disclosed claims of an SD-JWT VC presentation bound by its key-binding JWT to this verifier and the transaction's nonce. */
    private fun verifySdJwt(transaction: Transaction, presentation: String): Map<String, String> = runBlocking {
        val challenge = buildJsonObject {
            put("aud", clientId)
            put("nonce", transaction.nonce)
        }
        val sdJwt = with(NimbusSdJwtOps) {
            verify(
                ECDSAVerifier(sdJwtIssuerKey).asJwtVerifier(),
                KeyBindingVerifier.mustBePresentAndValid(HolderPubKeyInConfirmationClaim, challenge),
                presentation,
            ).getOrThrow().sdJwt
        }
        require(sdJwt.jwt.jwtClaimsSet.getStringClaim("vct") == transaction.docType) { "wrong vct" }
        sdJwt.disclosures.map { it.claim() }.associate { (name, value) ->
            require(transaction.docType to name in transaction.claims) { "$name was not asked for" }
            name to ((value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: value.toString())
        }.also { require(it.isNotEmpty()) { "nothing disclosed" } }
    }

    private fun sessionTranscript(transaction: Transaction): ByteArray {
        val handoverInfo = CBORObject.NewArray().Add(clientId).Add(transaction.nonce).Add(CBORObject.Null)
            .Add(responseUri(transaction)).EncodeToBytes()
        val handover = CBORObject.NewArray().Add("OpenID4VPHandover").Add(sha256(handoverInfo))
        return CBORObject.NewArray().Add(CBORObject.Null).Add(CBORObject.Null).Add(handover).EncodeToBytes()
    }

    /** A P-256 COSE_Key as a public key. */
    private fun deviceKey(coseKey: CBORObject) = KeyFactory.getInstance("EC").generatePublic(
        ECPublicKeySpec(
            ECPoint(BigInteger(1, coseKey[-2].GetByteString()), BigInteger(1, coseKey[-3].GetByteString())),
            AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
                .getParameterSpec(ECParameterSpec::class.java),
        ),
    )

    private fun certificate(subject: String, subjectKeys: KeyPair, issuerKeys: KeyPair, ca: Boolean): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            X500Name(if (ca) subject else "CN=Local Verifier CA"),
            BigInteger.valueOf(now),
            Date(now - DAY),
            Date(now + 365 * DAY),
            X500Name(subject),
            subjectKeys.public,
        )
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, BasicConstraints(0))
            builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
        } else {
            builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
            builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, HOST)))
        }
        return JcaX509CertificateConverter().getCertificate(
            builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.private)),
        )
    }

    private fun ecKeyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun reply(exchange: HttpExchange, status: Int, body: Any) =
        replyBytes(exchange, status, gson.toJson(body).toByteArray(), "application/json")

    private fun replyBytes(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val HOST = "localhost"
        const val QUERY_ID = "query_0"
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
