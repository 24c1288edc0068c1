/*
 * Unit tests for DigitalRequest parsing and response building, and for the two selection policies.
 * request wraps a data object in a requests array under the UNSIGNED protocol. dcql builds a
 * minimal data object whose response_mode the encryption test switches to dc_api.jwt.
 */
package lv.sollevel.corelogic.dcapi

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.crypto.ECDHDecrypter
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.KeyUse
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DigitalRequestTest {

    private fun request(data: JSONObject) = JSONObject()
        .put("requests", JSONArray().put(JSONObject().put("protocol", DigitalRequest.UNSIGNED).put("data", data)))
        .toString()

    private fun dcql(mode: String = "dc_api") = JSONObject()
        .put("response_type", "vp_token")
        .put("response_mode", mode)
        .put("nonce", "n-0123456789abcdef")
        .put("client_id", "ignored")
        .put("dcql_query", JSONObject().put("credentials", JSONArray()))

    @Test
    fun unsignedRequestFromAWebOriginIsAcceptedAndItsResponseIsPlain() {
        val parsed = DigitalRequest.parse(request(dcql()), "https://shop.example", emptySet())

        assertEquals("n-0123456789abcdef", parsed.nonce)
        assertFalse(parsed.data.containsKey("client_id"))
        assertEquals(null, parsed.encryptionKey)
        // Without an encryption key, response nests the given token under vp_token inside data and
        // echoes the protocol.
        assertEquals(mapOf("protocol" to DigitalRequest.UNSIGNED, "data" to mapOf("vp_token" to mapOf("q" to "vp"))), parsed.response(mapOf("q" to "vp")))
    }

    @Test
    fun originsThatAreNotBareHttpsAreRejected() {
        // One origin each with the wrong scheme, a path, and user info; all three fail with the
        // same message.
        listOf("http://shop.example", "https://shop.example/path", "https://user@shop.example").forEach { origin ->
            val error = assertThrows(IllegalArgumentException::class.java) {
                DigitalRequest.parse(request(dcql()), origin, emptySet())
            }
            assertEquals("Unsupported unsigned origin", error.message)
        }
        // A protocol other than UNSIGNED fails with IllegalStateException, unlike the origin
        // checks above, which throw IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) {
            DigitalRequest.parse(
                request(dcql()).replace(DigitalRequest.UNSIGNED, "openid4vp-v2"),
                "https://shop.example",
                emptySet(),
            )
        }
    }

    @Test
    fun encryptedResponseModePrefersA256GcmAndEncryptsToTheVerifierKey() {
        // The key is marked for encryption with ECDH-ES, so its public JWK in client_metadata
        // becomes the target of the encrypted response.
        val verifierKey = ECKeyGenerator(Curve.P_256).keyUse(KeyUse.ENCRYPTION).algorithm(JWEAlgorithm.ECDH_ES).generate()
        val data = dcql("dc_api.jwt").put(
            "client_metadata",
            JSONObject()
                .put("encrypted_response_enc_values_supported", JSONArray().put("A128GCM").put("A256GCM"))
                .put("jwks", JSONObject(mapOf("keys" to JSONArray().put(JSONObject(verifierKey.toPublicJWK().toJSONObject()))))),
        )

        val parsed = DigitalRequest.parse(request(data), "https://shop.example", emptySet())
        // With dc_api.jwt, data holds a single response string, a compact JWE.
        val jwe = JWEObject.parse((parsed.response(mapOf("q" to "vp"))["data"] as Map<*, *>)["response"] as String)
        // Decrypting with the private key shows the response was encrypted to the verifier's
        // public key.
        jwe.decrypt(ECDHDecrypter(verifierKey))

        assertEquals(EncryptionMethod.A256GCM, parsed.encryptionMethod)
        assertTrue(jwe.payload.toString().contains("\"vp_token\""))
    }

    @Test
    fun selectionPoliciesChooseAllowedSetsAndRejectOthers() {
        val requested = setOf("pid", "mdl")
        // {mdl} is accepted when it is one of the offered sets, rejected when only {pid} is
        // offered, and {pid} is rejected against the single set {pid, other}.
        assertTrue(DigitalSelectionPolicy.accepts(requested, listOf(setOf("pid"), setOf("mdl")), setOf("mdl")))
        assertFalse(DigitalSelectionPolicy.accepts(requested, listOf(setOf("pid")), setOf("mdl")))
        assertFalse(DigitalSelectionPolicy.accepts(requested, listOf(setOf("pid", "other")), setOf("pid")))

        val name = DigitalClaimSelectionPolicy.Claim("a", listOf("name"))
        val age = DigitalClaimSelectionPolicy.Claim("b", listOf("age_over_18"))
        val available = setOf(listOf("age_over_18"))
        // With options [a] then [b] and only age_over_18 available, the first option lacks its
        // claim, so the second is chosen and yields claim b alone.
        assertEquals(
            listOf(age),
            DigitalClaimSelectionPolicy.select(listOf(name, age), listOf(listOf("a"), listOf("b")), null, available),
        )
        // A non-null third argument [[other]], naming no claim in the query, makes select fail
        // even though option b could be met.
        assertThrows(IllegalStateException::class.java) {
            DigitalClaimSelectionPolicy.select(listOf(name, age), listOf(listOf("a"), listOf("b")), listOf(listOf("other")), available)
        }
        // With both option lists null, select throws IllegalArgumentException although a claim is
        // available.
        assertThrows(IllegalArgumentException::class.java) {
            DigitalClaimSelectionPolicy.select(listOf(name, age), null, null, available)
        }
    }
}
