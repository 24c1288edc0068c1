// Stand-in for the EU wallet document manager (its Android library needs an identity library that
// is not served): documents are made with a device key in the secure area, stored once issued as
// files of a directory of the app (so they outlast a restart), listed, found and deleted.
package eu.europa.ec.eudi.wallet.document

import com.android.identity.document.Document as IdentityDocument
import com.android.identity.mdoc.credential.MdocCredential
import com.android.identity.securearea.CreateKeySettings
import com.android.identity.securearea.SecureArea
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.wallet.document.format.DocumentFormat
import eu.europa.ec.eudi.wallet.document.format.MsoMdocClaim
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.document.internal.createCredential
import eu.europa.ec.eudi.wallet.document.internal.storeIssuedDocument
import eu.europa.ec.eudi.wallet.document.internal.toObject
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DocumentManagerImpl(
    private val directory: File,
    val secureArea: SecureArea,
) : DocumentManager {

    /** Documents being issued, with the identity document that holds their pending credential. */
    private val unsigned = ConcurrentHashMap<DocumentId, Pair<UnsignedDocument, IdentityDocument>>()

    override fun createDocument(format: DocumentFormat, name: String): UnsignedDocument {
        require(format is MsoMdocFormat) { "Unsupported format $format" }
        val id = UUID.randomUUID().toString()
        val identityDocument = IdentityDocument(id)
        val credential = format.createCredential(MDOC_DOMAIN, identityDocument, secureArea, CreateKeySettings())
        val document = UnsignedDocument(id, name, format, secureArea.getKeyInfo(credential.alias), credential.alias, secureArea)
        unsigned[id] = document to identityDocument
        return document
    }

    /** issuerData is the issuer's IssuerSigned. */
    override fun storeIssuedDocument(unsignedDocument: UnsignedDocument, issuerData: ByteArray): IssuedDocument {
        val (document, identityDocument) = unsigned.remove(unsignedDocument.id)
            ?: throw IllegalArgumentException("Unknown document ${unsignedDocument.id}")
        val format = document.format as MsoMdocFormat
        format.storeIssuedDocument(document, identityDocument, issuerData, checkDevicePublicKey = true)
        val credential = identityDocument.certifiedCredentials.single() as MdocCredential
        val record = CBORObject.NewOrderedMap()
            .Add("id", document.id)
            .Add("name", document.name)
            .Add("docType", format.docType)
            .Add("keyAlias", credential.alias)
            .Add("createdAt", Instant.now().toString())
            .Add("validFrom", credential.validFrom.toString())
            .Add("validUntil", credential.validUntil.toString())
            .Add("staticAuthData", credential.issuerProvidedData)
        directory.mkdirs()
        File(directory, "${document.id}.cbor").writeBytes(record.EncodeToBytes())
        return checkNotNull(read(File(directory, "${document.id}.cbor")))
    }

    override fun getDocuments(): List<Document> =
        directory.listFiles { file -> file.name.endsWith(".cbor") }.orEmpty()
            .sortedBy { it.lastModified() }
            .mapNotNull { read(it) }

    override fun getDocumentById(documentId: DocumentId): Document? =
        unsigned[documentId]?.first ?: read(File(directory, "$documentId.cbor"))

    override fun deleteDocumentById(documentId: DocumentId): Boolean =
        unsigned.remove(documentId) != null || File(directory, "$documentId.cbor").delete()

    private fun read(file: File): IssuedDocument? {
        if (!file.isFile) return null
        val record = CBORObject.DecodeFromBytes(file.readBytes())
        val staticAuthData = CBORObject.DecodeFromBytes(record["staticAuthData"].GetByteString())
        val mapping = staticAuthData["digestIdMapping"]
        val claims = mapping.keys.flatMap { nameSpace ->
            mapping[nameSpace].values.map { itemBytes ->
                val encodedItem = itemBytes.GetByteString()
                val item = CBORObject.DecodeFromBytes(encodedItem)
                MsoMdocClaim(nameSpace.AsString(), item["elementIdentifier"].AsString(), item["elementValue"].toObject(), encodedItem)
            }
        }
        return IssuedDocument(
            id = record["id"].AsString(),
            name = record["name"].AsString(),
            keyAlias = record["keyAlias"].AsString(),
            secureArea = secureArea,
            createdAt = Instant.parse(record["createdAt"].AsString()),
            validFrom = Instant.parse(record["validFrom"].AsString()),
            validUntil = Instant.parse(record["validUntil"].AsString()),
            data = MsoMdocData(MsoMdocFormat(record["docType"].AsString()), claims, staticAuthData["issuerAuth"].EncodeToBytes()),
        )
    }

    private companion object {
        const val MDOC_DOMAIN = "mdoc"
    }
}
