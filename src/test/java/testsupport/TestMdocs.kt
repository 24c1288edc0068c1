/*
 * Builds the IssuerSigned CBOR of a test mdoc. Each element becomes a tag-24 IssuerSignedItem, and
 * the MSO lists their SHA-256 digests under the namespace. A COSE_Sign1 over the MSO, signed with
 * a freshly generated P-256 key, becomes issuerAuth. The result is the encoded map of nameSpaces
 * and issuerAuth.
 */
package testsupport

import com.android.identity.crypto.EcPublicKey
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.wallet.document.internal.toCoseBytes
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/** Issuer data of test mdocs, as an issuer would send it. */
object TestMdocs {

    /** IssuerSigned of the elements (by default two) with an MSO over them, signed by a test issuer key. */
    fun issuerSigned(
        docType: String,
        nameSpace: String,
        deviceKey: EcPublicKey?,
        elements: List<Pair<String, CBORObject>> = listOf("family_name" to CBORObject.FromObject("ERIKSSON"), "age_over_18" to CBORObject.True),
    ): ByteArray {
        // digestID is the element's index, so the default two elements get 0 and 1. random is 16
        // copies of that index, so an item encodes the same on every call.
        val items = elements
            .mapIndexed { digestId, (name, value) ->
                val item = CBORObject.NewOrderedMap()
                    .Add("digestID", digestId)
                    .Add("random", ByteArray(16) { digestId.toByte() })
                    .Add("elementIdentifier", name)
                    .Add("elementValue", value)
                CBORObject.FromObjectAndTag(item.EncodeToBytes(), 24)
            }
        val digests = CBORObject.NewMap().apply {
            // Each digest covers the tag-24 encoding of its item, the same bytes that go into
            // nameSpaces below, and is keyed by its digestID.
            items.forEachIndexed { digestId, item -> Add(digestId, MessageDigest.getInstance("SHA-256").digest(item.EncodeToBytes())) }
        }
        val deviceKeyInfo = CBORObject.NewMap()
        // With a null deviceKey, deviceKeyInfo stays an empty map.
        deviceKey?.let { deviceKeyInfo.Add("deviceKey", CBORObject.DecodeFromBytes(it.toCoseBytes)) }
        val mso = CBORObject.NewOrderedMap()
            .Add("version", "1.0")
            .Add("digestAlgorithm", "SHA-256")
            .Add("valueDigests", CBORObject.NewMap().Add(nameSpace, digests))
            .Add("deviceKeyInfo", deviceKeyInfo)
            .Add("docType", docType)
            .Add(
                "validityInfo",
                CBORObject.NewOrderedMap()
                    .Add("signed", CBORObject.FromObjectAndTag("2026-01-01T00:00:00Z", 0))
                    .Add("validFrom", CBORObject.FromObjectAndTag("2026-01-01T00:00:00Z", 0))
                    .Add("validUntil", CBORObject.FromObjectAndTag("2031-01-01T00:00:00Z", 0)),
            )
        // The MSO is encoded, wrapped in tag 24 and encoded again, and the result is the COSE
        // payload.
        val payload = CBORObject.FromObjectAndTag(mso.EncodeToBytes(), 24).EncodeToBytes()
        // The protected header sets COSE algorithm -7 (ES256), matching the SHA-256 ECDSA
        // signature below.
        val protectedHeader = CBORObject.NewMap().Add(1, -7).EncodeToBytes()
        val issuerKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // COSE Sig_structure: the context "Signature1", the protected header, an empty external
        // AAD and the payload.
        val toBeSigned = CBORObject.NewArray().Add("Signature1").Add(protectedHeader).Add(ByteArray(0)).Add(payload).EncodeToBytes()
        // P1363 format gives the raw r||s value that COSE expects, not a DER sequence.
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
            initSign(issuerKey.private)
            update(toBeSigned)
        }.sign()
        // The unprotected header is empty, so neither the issuer key nor a certificate is carried;
        // the key exists only within this call.
        val issuerAuth = CBORObject.NewArray().Add(protectedHeader).Add(CBORObject.NewMap()).Add(payload).Add(signature)
        return CBORObject.NewOrderedMap()
            .Add("nameSpaces", CBORObject.NewMap().Add(nameSpace, CBORObject.NewArray().apply { items.forEach { Add(it) } }))
            .Add("issuerAuth", issuerAuth)
            .EncodeToBytes()
    }
}
