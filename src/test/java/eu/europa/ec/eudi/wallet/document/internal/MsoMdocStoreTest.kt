package eu.europa.ec.eudi.wallet.document.internal

import com.android.identity.crypto.EcPublicKey
import com.android.identity.document.Document
import com.android.identity.securearea.CreateKeySettings
import com.android.identity.securearea.software.SoftwareSecureArea
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.wallet.document.UnsignedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MsoMdocStoreTest {

    private val format = MsoMdocFormat("eu.europa.ec.eudi.pid.1")
    private val secureArea = SoftwareSecureArea(Files.createTempDirectory("keys").toFile())
    private val identityDocument = Document("pid")
    private val credential = format.createCredential("mdoc", identityDocument, secureArea, CreateKeySettings())
    private val unsigned = UnsignedDocument("doc-1", "PID", format, secureArea.getKeyInfo(credential.alias))

    @Test
    fun issuerSignedDataCertifiesTheCredentialAndIsStored() {
        format.storeIssuedDocument(unsigned, identityDocument, issuerSigned(deviceKey = unsigned.keyInfo.publicKey), checkDevicePublicKey = true)

        assertTrue(credential.isCertified)
        assertEquals(Instant.parse("2026-01-01T00:00:00Z"), credential.validFrom)
        assertEquals(Instant.parse("2031-01-01T00:00:00Z"), credential.validUntil)
        val familyName = identityDocument.nameSpacedData!!.getDataElement(NAME_SPACE, "family_name")
        assertEquals("ERIKSSON", CBORObject.DecodeFromBytes(familyName).AsString())
        val staticAuthData = CBORObject.DecodeFromBytes(credential.issuerProvidedData)
        assertEquals(2, staticAuthData["digestIdMapping"][NAME_SPACE].size())
    }

    @Test
    fun aDeviceKeyOtherThanTheRequestedOneIsRejectedOnlyWhenChecked() {
        val otherKey = EcPublicKey(KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public)

        val error = assertThrows(IllegalArgumentException::class.java) {
            format.storeIssuedDocument(unsigned, identityDocument, issuerSigned(deviceKey = otherKey), checkDevicePublicKey = true)
        }
        assertEquals("Public key in MSO does not match the one in the request", error.message)
        assertTrue(identityDocument.nameSpacedData == null && !credential.isCertified)
        format.storeIssuedDocument(unsigned, identityDocument, issuerSigned(deviceKey = otherKey), checkDevicePublicKey = false)
        assertTrue(credential.isCertified)
    }

    @Test
    fun anMsoWithoutDeviceKeyIsReadWithTheRequestKeyButCountsAsAMismatch() {
        val data = issuerSigned(deviceKey = null)

        assertThrows(IllegalArgumentException::class.java) {
            format.storeIssuedDocument(unsigned, identityDocument, data, checkDevicePublicKey = true)
        }
        format.storeIssuedDocument(unsigned, identityDocument, data, checkDevicePublicKey = false)
        assertArrayEquals(
            CBORObject.FromObject("ERIKSSON").EncodeToBytes(),
            identityDocument.nameSpacedData!!.getDataElement(NAME_SPACE, "family_name"),
        )
    }

    /** IssuerSigned of two elements with an MSO over them, signed by a test issuer key. */
    private fun issuerSigned(deviceKey: EcPublicKey?): ByteArray {
        val items = listOf("family_name" to CBORObject.FromObject("ERIKSSON"), "age_over_18" to CBORObject.True)
            .mapIndexed { digestId, (name, value) ->
                val item = CBORObject.NewOrderedMap()
                    .Add("digestID", digestId)
                    .Add("random", ByteArray(16) { digestId.toByte() })
                    .Add("elementIdentifier", name)
                    .Add("elementValue", value)
                CBORObject.FromObjectAndTag(item.EncodeToBytes(), 24)
            }
        val digests = CBORObject.NewMap().apply {
            items.forEachIndexed { digestId, item -> Add(digestId, MessageDigest.getInstance("SHA-256").digest(item.EncodeToBytes())) }
        }
        val deviceKeyInfo = CBORObject.NewMap()
        deviceKey?.let { deviceKeyInfo.Add("deviceKey", CBORObject.DecodeFromBytes(it.toCoseBytes)) }
        val mso = CBORObject.NewOrderedMap()
            .Add("version", "1.0")
            .Add("digestAlgorithm", "SHA-256")
            .Add("valueDigests", CBORObject.NewMap().Add(NAME_SPACE, digests))
            .Add("deviceKeyInfo", deviceKeyInfo)
            .Add("docType", format.docType)
            .Add(
                "validityInfo",
                CBORObject.NewOrderedMap()
                    .Add("signed", CBORObject.FromObjectAndTag("2026-01-01T00:00:00Z", 0))
                    .Add("validFrom", CBORObject.FromObjectAndTag("2026-01-01T00:00:00Z", 0))
                    .Add("validUntil", CBORObject.FromObjectAndTag("2031-01-01T00:00:00Z", 0)),
            )
        val payload = CBORObject.FromObjectAndTag(mso.EncodeToBytes(), 24).EncodeToBytes()
        val protectedHeader = CBORObject.NewMap().Add(1, -7).EncodeToBytes()
        val issuerKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val toBeSigned = CBORObject.NewArray().Add("Signature1").Add(protectedHeader).Add(ByteArray(0)).Add(payload).EncodeToBytes()
        val signature = java.security.Signature.getInstance("SHA256withECDSAinP1363Format").apply {
            initSign(issuerKey.private)
            update(toBeSigned)
        }.sign()
        val issuerAuth = CBORObject.NewArray().Add(protectedHeader).Add(CBORObject.NewMap()).Add(payload).Add(signature)
        return CBORObject.NewOrderedMap()
            .Add("nameSpaces", CBORObject.NewMap().Add(NAME_SPACE, CBORObject.NewArray().apply { items.forEach { Add(it) } }))
            .Add("issuerAuth", issuerAuth)
            .EncodeToBytes()
    }

    private companion object {
        const val NAME_SPACE = "eu.europa.ec.eudi.pid.1"
    }
}
