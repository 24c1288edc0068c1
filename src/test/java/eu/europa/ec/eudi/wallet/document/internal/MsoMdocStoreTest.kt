/*
 * Tests how MsoMdocFormat.storeIssuedDocument stores issuer-signed data from TestMdocs into an
 * identity Document and certifies a credential. That credential was created in a software secure
 * area kept in a temporary directory. JUnit builds a new instance for each test, so every test
 * starts from a fresh document and an uncertified credential. The tests cover a matching device
 * key, a different key and an MSO with no device key, each with the device-key check on or off.
 */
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
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestMdocs

@RunWith(RobolectricTestRunner::class)
class MsoMdocStoreTest {

    private val format = MsoMdocFormat("eu.europa.ec.eudi.pid.1")
    private val secureArea = SoftwareSecureArea(Files.createTempDirectory("keys").toFile())
    private val identityDocument = Document("pid")
    private val credential = format.createCredential("mdoc", identityDocument, secureArea, CreateKeySettings())
    /**
     * The unsigned document carries the credential's alias and key info, so its public key is the
     * one the MSO is checked against.
     */
    private val unsigned = UnsignedDocument("doc-1", "PID", format, secureArea.getKeyInfo(credential.alias), credential.alias, secureArea)

    @Test
    fun issuerSignedDataCertifiesTheCredentialAndIsStored() {
        // The MSO is built with the request's own public key, so the check passes.
        format.storeIssuedDocument(unsigned, identityDocument, TestMdocs.issuerSigned(format.docType, NAME_SPACE, deviceKey = unsigned.keyInfo.publicKey), checkDevicePublicKey = true)

        assertTrue(credential.isCertified)
        // The credential's validity range is taken from the issued data.
        assertEquals(Instant.parse("2026-01-01T00:00:00Z"), credential.validFrom)
        assertEquals(Instant.parse("2031-01-01T00:00:00Z"), credential.validUntil)
        val familyName = identityDocument.nameSpacedData!!.getDataElement(NAME_SPACE, "family_name")
        assertEquals("ERIKSSON", CBORObject.DecodeFromBytes(familyName).AsString())
        val staticAuthData = CBORObject.DecodeFromBytes(credential.issuerProvidedData)
        // The static auth data stored with the credential keeps a digest-id mapping, with two
        // items for this name space.
        assertEquals(2, staticAuthData["digestIdMapping"][NAME_SPACE].size())
    }

    @Test
    fun aDeviceKeyOtherThanTheRequestedOneIsRejectedOnlyWhenChecked() {
        val otherKey = EcPublicKey(KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public)

        val error = assertThrows(IllegalArgumentException::class.java) {
            format.storeIssuedDocument(unsigned, identityDocument, TestMdocs.issuerSigned(format.docType, NAME_SPACE, deviceKey = otherKey), checkDevicePublicKey = true)
        }
        assertEquals("Public key in MSO does not match the one in the request", error.message)
        // The failed call stored no data and did not certify the credential, so the key check runs
        // before anything is written.
        assertTrue(identityDocument.nameSpacedData == null && !credential.isCertified)
        // The same mismatching data is accepted once the check is turned off.
        format.storeIssuedDocument(unsigned, identityDocument, TestMdocs.issuerSigned(format.docType, NAME_SPACE, deviceKey = otherKey), checkDevicePublicKey = false)
        assertTrue(credential.isCertified)
    }

    @Test
    fun anMsoWithoutDeviceKeyIsReadWithTheRequestKeyButCountsAsAMismatch() {
        val data = TestMdocs.issuerSigned(format.docType, NAME_SPACE, deviceKey = null)

        // An MSO with no device key fails the check in the same way as a different key.
        assertThrows(IllegalArgumentException::class.java) {
            format.storeIssuedDocument(unsigned, identityDocument, data, checkDevicePublicKey = true)
        }
        // With the check off, the elements are still stored and read back, as the name-space data
        // shows.
        format.storeIssuedDocument(unsigned, identityDocument, data, checkDevicePublicKey = false)
        assertArrayEquals(
            CBORObject.FromObject("ERIKSSON").EncodeToBytes(),
            identityDocument.nameSpacedData!!.getDataElement(NAME_SPACE, "family_name"),
        )
    }

    private companion object {
        const val NAME_SPACE = "eu.europa.ec.eudi.pid.1"
    }
}
