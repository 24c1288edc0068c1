/*
 * Builds an SD-JWT presentation and then binds it to a verifier. presentation parses the issuance
 * without verifying it, checks that each requested path exists, keeps only the disclosures for
 * those paths and serializes the result. bind takes that serialized form, which must end in "~",
 * and requires a cnf claim in the issuer JWT. It hashes the whole presentation with the issuer's
 * _sd_alg, builds a kb+jwt over aud, nonce, iat and sd_hash, signs it through the caller's
 * function and appends it.
 */
package lv.sollevel.corelogic.dcapi

import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jose.util.JSONObjectUtils
import com.nimbusds.jwt.SignedJWT
import eu.europa.ec.eudi.sdjwt.DefaultSdJwtOps
import eu.europa.ec.eudi.sdjwt.vc.ClaimPath
import eu.europa.ec.eudi.sdjwt.vc.ClaimPathElement
import eu.europa.ec.eudi.sdjwt.vc.SelectPath
import java.security.MessageDigest
import java.time.Instant

object DigitalSdJwt {
    fun presentation(issuance: String, paths: List<List<String>>): String {
        require(paths.isNotEmpty() && paths.all { it.isNotEmpty() })
        return with(DefaultSdJwtOps) {
        val issued = unverifiedIssuanceFrom(issuance).getOrThrow()
        // Each path is a chain of object keys, for example ["address","city"] for a nested city
        // claim.
        val requested = paths.map { path -> ClaimPath(path.map { ClaimPathElement.Claim(it) }) }.toSet()
        val claims = issued.recreateClaimsAndDisclosuresPerClaim().first
        require(requested.all { with(SelectPath.Default) { claims.select(it).getOrNull() != null } }) {
            "Requested claim missing"
        }
        val presented = checkNotNull(issued.present(requested)) {
            "Requested SD-JWT claims unavailable"
        }
        presented.serialize()
        }
    }

    fun bind(
        presentation: String,
        origin: String,
        nonce: String,
        now: Instant = Instant.now(),
        sign: (ByteArray) -> ByteArray,
    ): String {
        require(presentation.endsWith("~") && nonce.isNotBlank() && origin.startsWith("https://"))
        val issuer = SignedJWT.parse(presentation.substringBefore('~')).jwtClaimsSet
        if (issuer.getJSONObjectClaim("cnf") == null) throw IllegalArgumentException("Holder binding required")
        // A missing _sd_alg falls back to sha-256, and its name is mapped to the JCA digest name.
        val digest = when (issuer.getStringClaim("_sd_alg") ?: "sha-256") {
            "sha-256" -> "SHA-256"
            "sha-384" -> "SHA-384"
            "sha-512" -> "SHA-512"
            else -> error("Unsupported SD hash")
        }
        val header = Base64URL.encode("""{"typ":"kb+jwt","alg":"ES256"}""")
        // The hash covers the full presentation, including its trailing "~", before the binding
        // JWT is added.
        val sdHash = Base64URL.encode(
            MessageDigest.getInstance(digest).digest(presentation.toByteArray(Charsets.US_ASCII)),
        ).toString()
        val payload = Base64URL.encode(
            JSONObjectUtils.toJSONString(
                mapOf(
                    "aud" to "origin:$origin",
                    "nonce" to nonce,
                    "iat" to now.epochSecond,
                    "sd_hash" to sdHash,
                ),
            ),
        )
        val signing = "$header.$payload"
        // The signer receives the ASCII bytes of "header.payload" and must return a raw r‖s
        // signature.
        val signature = sign(signing.toByteArray(Charsets.US_ASCII))
        // Raw ES256 signature: 32-byte r followed by 32-byte s
        require(signature.size == 64)
        // Because the presentation already ends in "~", the binding JWT follows it directly.
        return presentation + signing + "." + Base64URL.encode(signature)
    }
}
