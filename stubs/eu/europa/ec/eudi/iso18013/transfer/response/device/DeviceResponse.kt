// Stand-in for the EU wallet ISO 18013-5 data transfer library: building an mdoc DeviceResponse
// (ISO 18013-5 8.3.2.1.2.2) for the disclosed documents, each with its issuer-signed items and a
// device signature over the session transcript.
package eu.europa.ec.eudi.iso18013.transfer.response.device

import com.android.identity.crypto.Algorithm
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.iso18013.transfer.response.DocItem
import eu.europa.ec.eudi.iso18013.transfer.response.DisclosedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.Response
import eu.europa.ec.eudi.wallet.document.DocumentManager
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData

data class MsoMdocItem(
    val namespace: String,
    val elementIdentifier: String,
) : DocItem

class DeviceResponse(
    val deviceResponseBytes: ByteArray,
    val sessionTranscriptBytes: ByteArray,
) : Response

class ProcessedDeviceRequest(
    private val documentManager: DocumentManager,
    private val sessionTranscript: ByteArray,
    val requestedDocuments: RequestedDocuments,
) {
    fun generateResponse(disclosedDocuments: DisclosedDocuments, signatureAlgorithm: Algorithm = Algorithm.ES256): Result<Response> =
        runCatching {
            val documents = CBORObject.NewArray()
            disclosedDocuments.forEach { disclosed ->
                require(requestedDocuments.any { it.documentId == disclosed.documentId }) { "Document was not requested" }
                val document = documentManager.getDocumentById(disclosed.documentId) as? IssuedDocument
                    ?: throw IllegalArgumentException("Unknown document")
                val data = document.data as? MsoMdocData ?: throw IllegalArgumentException("Not an mdoc")
                val items = disclosed.disclosedItems.filterIsInstance<MsoMdocItem>()
                val nameSpaces = CBORObject.NewOrderedMap()
                items.groupBy { it.namespace }.forEach { (namespace, wanted) ->
                    val signedItems = CBORObject.NewArray()
                    wanted.forEach { item ->
                        val claim = data.claims.firstOrNull { it.nameSpace == namespace && it.identifier == item.elementIdentifier }
                            ?: throw IllegalArgumentException("Element ${item.elementIdentifier} is not in the document")
                        signedItems.Add(CBORObject.FromObjectAndTag(claim.issuerSignedItem, 24))
                    }
                    nameSpaces[namespace] = signedItems
                }
                val deviceNameSpacesBytes = CBORObject.FromObjectAndTag(CBORObject.NewMap().EncodeToBytes(), 24)
                val deviceAuthentication = CBORObject.NewArray()
                    .Add("DeviceAuthentication")
                    .Add(CBORObject.DecodeFromBytes(sessionTranscript))
                    .Add(data.format.docType)
                    .Add(deviceNameSpacesBytes)
                val payload = CBORObject.FromObjectAndTag(deviceAuthentication.EncodeToBytes(), 24).EncodeToBytes()
                // The protected header always names ES256 (COSE alg -7), even when
                // signatureAlgorithm asks document.sign for another algorithm; the library's
                // response generator writes the chosen algorithm into this header.
                val protectedHeader = CBORObject.NewMap().Add(1, -7).EncodeToBytes()
                val toBeSigned = CBORObject.NewArray()
                    .Add("Signature1")
                    .Add(protectedHeader)
                    .Add(ByteArray(0))
                    .Add(payload)
                    .EncodeToBytes()
                val signature = document.sign(toBeSigned, signatureAlgorithm, disclosed.keyUnlockData).getOrThrow()
                val deviceSignature = CBORObject.NewArray()
                    .Add(protectedHeader)
                    .Add(CBORObject.NewMap())
                    .Add(CBORObject.Null)
                    .Add(fixed(signature.r) + fixed(signature.s))
                documents.Add(
                    CBORObject.NewOrderedMap()
                        .Add("docType", data.format.docType)
                        .Add(
                            "issuerSigned",
                            CBORObject.NewOrderedMap()
                                .Add("nameSpaces", nameSpaces)
                                .Add("issuerAuth", CBORObject.DecodeFromBytes(data.issuerAuth)),
                        )
                        .Add(
                            "deviceSigned",
                            CBORObject.NewOrderedMap()
                                .Add("nameSpaces", deviceNameSpacesBytes)
                                .Add("deviceAuth", CBORObject.NewMap().Add("deviceSignature", deviceSignature)),
                        ),
                )
            }
            val response = CBORObject.NewOrderedMap()
                .Add("version", "1.0")
                .Add("documents", documents)
                .Add("status", 0)
            DeviceResponse(response.EncodeToBytes(), sessionTranscript)
        }

    /** An ECDSA P-256 integer as exactly 32 big-endian bytes. */
    private fun fixed(value: ByteArray): ByteArray {
        val trimmed = value.dropWhile { it == 0.toByte() }.toByteArray()
        require(trimmed.size <= 32) { "Integer too long" }
        return ByteArray(32 - trimmed.size) + trimmed
    }
}
