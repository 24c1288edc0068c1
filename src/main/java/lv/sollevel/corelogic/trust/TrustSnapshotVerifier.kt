/*
 * Turns a Gson JsonElement tree into one fixed text form, so the same JSON content always gives
 * the same string. Objects recurse with their keys sorted and arrays keep their order. Strings go
 * through the private escaper. Booleans and null are written as literals, and other primitives use
 * Gson's own text.
 */
package lv.sollevel.corelogic.trust

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.crypto.ECDSAVerifier
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import lv.sollevel.resourceslogic.R
import org.koin.core.context.GlobalContext

/**
 * Verifies a trust registry snapshot: a JWS in flattened JSON serialization, signed ES256 with the
 * registry key the app ships (res/raw/trust_registry.pem), over the snapshot version, its validity
 * (issuedAt, nextUpdate) and the trusted readers' certificates. Rejections throw.
 */
class TrustSnapshotVerifier(private val registryKey: ECPublicKey = shippedRegistryKey()) {

    /**
     * checkFreshness = false accepts a snapshot past its nextUpdate, for use as a rollback baseline
     * only.
     */
    fun verify(json: String, now: Instant, checkFreshness: Boolean = true): VerifiedTrustSnapshot {
        val envelope = JsonParser.parseString(json).asJsonObject
        val jws = JWSObject.parse(listOf("protected", "payload", "signature").joinToString(".") { envelope[it].asString })
        require(jws.header.algorithm == JWSAlgorithm.ES256) { "snapshot_algorithm" }
        require(jws.verify(ECDSAVerifier(registryKey))) { "snapshot_signature" }
        val payload = JsonParser.parseString(jws.payload.toString()).asJsonObject
        val version = payload["version"].asLong
        val issuedAt = Instant.parse(payload["issuedAt"].asString)
        val nextUpdate = Instant.parse(payload["nextUpdate"].asString)
        require(version > 0 && nextUpdate.isAfter(issuedAt)) { "snapshot_invalid" }
        if (checkFreshness) {
            require(now.isBefore(nextUpdate) && !issuedAt.isAfter(now.plus(MAX_CLOCK_SKEW))) { "snapshot_stale" }
        }
        val certificates = CertificateFactory.getInstance("X.509")
        val readers = payload["readers"].asJsonArray.map { reader ->
            certificates.generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(reader.asString))) as X509Certificate
        }
        val payloadSha256 = MessageDigest.getInstance("SHA-256")
            .digest(canonicalTrustJson(payload).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return VerifiedTrustSnapshot(version, issuedAt, nextUpdate, payloadSha256, readers)
    }

    private companion object {
        val MAX_CLOCK_SKEW: Duration = Duration.ofMinutes(5)
    }
}

/** The registry's public key from the PEM the app ships. */
private fun shippedRegistryKey(): ECPublicKey {
    val pem = GlobalContext.get().get<Context>().resources.openRawResource(R.raw.trust_registry)
        .bufferedReader().use { it.readText() }
    val der = Base64.getMimeDecoder().decode(pem.lines().filter { !it.startsWith("-----") }.joinToString(""))
    return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)) as ECPublicKey
}

/**
 * Produces a canonical JSON representation: lexicographically sorted JSON object keys,
 * JSON arrays in their existing order, no insignificant whitespace.
 */
fun canonicalTrustJson(element: JsonElement): String =
    when {
        // Keys are sorted in String natural order, which compares UTF-16 code units, so "B" comes
        // before "a".
        element.isJsonObject ->
            element.asJsonObject.keySet().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
                "${canonicalTrustJsonString(key)}:${canonicalTrustJson(element.asJsonObject[key])}"
            }
        element.isJsonArray ->
            element.asJsonArray.joinToString(prefix = "[", postfix = "]", separator = ",") { item -> canonicalTrustJson(item) }
        element.isJsonNull -> "null"
        // Numbers fall through to the else branch and are not normalised, so 1 and 1.0 give
        // different text.
        element.asJsonPrimitive.isString -> canonicalTrustJsonString(element.asString)
        element.asJsonPrimitive.isBoolean -> element.asBoolean.toString()
        else -> element.asJsonPrimitive.toString()
    }

private fun canonicalTrustJsonString(value: String): String = buildString {
    append('"')
    value.forEach { character ->
        when (character) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else ->
                if (character.code < 0x20) {
                    append("\\u")
                    append(character.code.toString(16).padStart(4, '0'))
                } else {
                    append(character)
                }
        }
    }
    append('"')
}
