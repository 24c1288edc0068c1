// Stand-in for the EU wallet document manager (its Android library needs an identity library that
// is not served): documents (mdoc or SD-JWT VC) are made with a device key in the secure area, stored
// once issued as files of a directory of the app (so they outlast a restart), listed, found and deleted.
package eu.europa.ec.eudi.wallet.document

import com.android.identity.document.Document as IdentityDocument
import com.android.identity.mdoc.credential.MdocCredential
import com.android.identity.securearea.CreateKeySettings
import com.android.identity.securearea.SecureArea
import com.android.identity.crypto.EcPublicKey
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jwt.SignedJWT
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.sdjwt.DefaultSdJwtOps
import eu.europa.ec.eudi.sdjwt.vc.ClaimPath
import eu.europa.ec.eudi.wallet.document.format.DocumentFormat
import eu.europa.ec.eudi.wallet.document.format.MsoMdocClaim
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcClaim
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcData
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcFormat
import eu.europa.ec.eudi.wallet.document.internal.createCredential
import eu.europa.ec.eudi.wallet.document.internal.storeIssuedDocument
import eu.europa.ec.eudi.wallet.document.internal.toObject
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class DocumentManagerImpl(
    private val directory: File,
    val secureArea: SecureArea,
) : DocumentManager {

    /** Documents being issued, with the identity document that holds an mdoc's pending credential. */
    private val unsigned = ConcurrentHashMap<DocumentId, Pair<UnsignedDocument, IdentityDocument?>>()

    override fun createDocument(format: DocumentFormat, name: String): UnsignedDocument {
        val id = UUID.randomUUID().toString()
        val (alias, identityDocument) = when (format) {
            is MsoMdocFormat -> IdentityDocument(id).let { format.createCredential(MDOC_DOMAIN, it, secureArea, CreateKeySettings()).alias to it }
            is SdJwtVcFormat -> "sdjwt-$id".also { secureArea.createKey(it, CreateKeySettings()) } to null
        }
        val document = UnsignedDocument(id, name, format, secureArea.getKeyInfo(alias), alias, secureArea)
        unsigned[id] = document to identityDocument
        return document
    }

    /** issuerData is the issuer's IssuerSigned of an mdoc, or the SD-JWT VC (compact serialisation, UTF-8). */
    override fun storeIssuedDocument(unsignedDocument: UnsignedDocument, issuerData: ByteArray): IssuedDocument {
        val (document, identityDocument) = unsigned.remove(unsignedDocument.id)
            ?: throw IllegalArgumentException("Unknown document ${unsignedDocument.id}")
        val record = CBORObject.NewOrderedMap()
            .Add("id", document.id)
            .Add("name", document.name)
            .Add("keyAlias", document.keyAlias)
            .Add("createdAt", Instant.now().toString())
        when (val format = document.format) {
            is MsoMdocFormat -> {
                format.storeIssuedDocument(document, checkNotNull(identityDocument), issuerData, checkDevicePublicKey = true)
                val credential = identityDocument.certifiedCredentials.single() as MdocCredential
                record.Add("docType", format.docType)
                    .Add("validFrom", credential.validFrom.toString())
                    .Add("validUntil", credential.validUntil.toString())
                    .Add("staticAuthData", credential.issuerProvidedData)
            }
            is SdJwtVcFormat -> {
                val sdJwtVc = issuerData.decodeToString()
                val jwt = SignedJWT.parse(sdJwtVc.substringBefore('~')).jwtClaimsSet
                require(jwt.getStringClaim("vct") == format.vct) { "The credential is not a ${format.vct}" }
                val holderKey = ECKey.parse(jwt.getJSONObjectClaim("cnf")?.get("jwk") as? Map<String, Any>).toECPublicKey()
                require(EcPublicKey(holderKey) == document.keyInfo.publicKey) { "The credential is not bound to the document's key" }
                record.Add("vct", format.vct)
                    .Add("validFrom", ((jwt.notBeforeTime ?: jwt.issueTime)?.toInstant() ?: Instant.EPOCH).toString())
                    .Add("validUntil", (jwt.expirationTime?.toInstant() ?: Instant.MAX).toString())
                    .Add("sdJwtVc", sdJwtVc)
            }
        }
        directory.mkdirs()
        File(directory, "${document.id}.cbor").writeBytes(record.EncodeToBytes())
        return checkNotNull(read(File(directory, "${document.id}.cbor")))
    }

    /**
     * Only issued documents stored in the directory are listed, so a document still being issued
     * is found by getDocumentById but is not listed here; the library's getDocuments also returns
     * such unsigned documents.
     */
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
        return IssuedDocument(
            id = record["id"].AsString(),
            name = record["name"].AsString(),
            keyAlias = record["keyAlias"].AsString(),
            secureArea = secureArea,
            createdAt = Instant.parse(record["createdAt"].AsString()),
            validFrom = Instant.parse(record["validFrom"].AsString()),
            validUntil = Instant.parse(record["validUntil"].AsString()),
            data = if (record.ContainsKey("sdJwtVc")) sdJwtVcData(record) else mdocData(record),
        )
    }

    private fun mdocData(record: CBORObject): MsoMdocData {
        val staticAuthData = CBORObject.DecodeFromBytes(record["staticAuthData"].GetByteString())
        val mapping = staticAuthData["digestIdMapping"]
        val claims = mapping.keys.flatMap { nameSpace ->
            mapping[nameSpace].values.map { itemBytes ->
                val encodedItem = itemBytes.GetByteString()
                val item = CBORObject.DecodeFromBytes(encodedItem)
                MsoMdocClaim(nameSpace.AsString(), item["elementIdentifier"].AsString(), item["elementValue"].toObject(), encodedItem)
            }
        }
        return MsoMdocData(MsoMdocFormat(record["docType"].AsString()), claims, staticAuthData["issuerAuth"].EncodeToBytes())
    }

    /** The claims of the SD-JWT VC as its disclosures and issuer JWT give them, without the JWT's own claims. */
    private fun sdJwtVcData(record: CBORObject): SdJwtVcData {
        val sdJwtVc = record["sdJwtVc"].AsString()
        val (claims, disclosures) = with(DefaultSdJwtOps) { unverifiedIssuanceFrom(sdJwtVc).getOrThrow().recreateClaimsAndDisclosuresPerClaim() }
        fun claim(name: String, value: JsonElement, parent: ClaimPath?): SdJwtVcClaim {
            val path = parent?.claim(name) ?: ClaimPath.claim(name)
            return SdJwtVcClaim(
                identifier = name,
                value = CBORObject.FromJSONString(value.toString()).toObject(),
                selectivelyDisclosable = disclosures[path].orEmpty().size > parent?.let(disclosures::get).orEmpty().size,
                children = (value as? JsonObject)?.map { (child, childValue) -> claim(child, childValue, path) }.orEmpty(),
            )
        }
        val documentClaims = claims.filterKeys { it !in JWT_CLAIMS }.map { (name, value) -> claim(name, value, null) }
        return SdJwtVcData(SdJwtVcFormat(record["vct"].AsString()), documentClaims, sdJwtVc)
    }

    private companion object {
        const val MDOC_DOMAIN = "mdoc"

        /** The issuer JWT's claims about the credential itself rather than its holder. */
        val JWT_CLAIMS = setOf("iss", "iat", "nbf", "exp", "vct", "cnf", "status", "_sd_alg")
    }
}
