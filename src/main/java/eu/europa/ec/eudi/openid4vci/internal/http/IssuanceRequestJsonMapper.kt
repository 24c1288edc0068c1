/*
 * Reshapes JSON for credential issuance: it turns a Nimbus claims set into a kotlinx JsonObject,
 * reads a credential from a response element, moves a single request proof into a one-item proofs
 * list and unwraps `{"credential": …}` entries. Both transfer-object rewrites return their
 * receiver unchanged when `proof` or `credentials` is null.
 */
package eu.europa.ec.eudi.openid4vci.internal.http

import com.nimbusds.jwt.JWTClaimsSet
import eu.europa.ec.eudi.openid4vci.Credential
import eu.europa.ec.eudi.openid4vci.IssuedCredential
import eu.europa.ec.eudi.openid4vci.internal.Proof
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

@JvmName("access\$asJsonObject")
internal fun JWTClaimsSet.asJsonObject(): JsonObject {
    // Parses the claims set's JSON text; check throws IllegalStateException if that text is not an
    // object.
    val json = Json.parseToJsonElement(this.toString())
    check(json is JsonObject)
    return json
}

private fun credentialOf(json: JsonElement): Credential? =
    when {
        json is JsonPrimitive && json.isString -> Credential.Str(json.content)
        // A string "credential" member is unwrapped; an object member keeps the whole object as
        // Json, and an empty object yields null.
        json is JsonObject && json["credential"] is JsonPrimitive && json["credential"]!!.jsonPrimitive.isString ->
            Credential.Str(json["credential"]!!.jsonPrimitive.content)
        json is JsonObject && json.isNotEmpty() -> Credential.Json(json)
        else -> null
    }

@JvmName("access\$issuedCredentialOf")
internal fun issuedCredentialOf(json: JsonElement): IssuedCredential? =
    credentialOf(json)?.let { IssuedCredential(it, null) }

/**
 * Wraps a single `proof` into a `proofs` array. Only jwt proofs are supported.
 */
internal fun CredentialRequestTO.withPluralProof(): CredentialRequestTO {
    val singleProof = proof ?: return this
    // Non-JWT proofs throw IllegalStateException instead of being dropped.
    check(singleProof is Proof.Jwt) { "Unsupported proof for nonce-endpoint profile" }
    val jwt = singleProof.jwt.serialize()
    // Clearing `proof` keeps the singular and plural fields from both being set.
    return copy(proof = null, proofs = ProofsTO(jwtProofs = listOf(jwt)))
}

/**
 * Unwraps credential entries of the form `{"credential": …}` to the bare credential JsonElement.
 */
internal fun CredentialResponseSuccessTO.unwrapCredentialContainers(): CredentialResponseSuccessTO {
    val entries = credentials ?: return this
    val unwrapped = entries.map { entry ->
        if (entry is JsonObject && entry.containsKey("credential")) {
            val value = entry.getValue("credential")
            // Only object or string values are accepted; numbers, arrays or null throw
            // IllegalArgumentException.
            require(value is JsonObject || (value is JsonPrimitive && value.isString)) { "Invalid credential envelope" }
            value
        } else entry
    }
    return copy(credentials = JsonArray(unwrapped))
}
