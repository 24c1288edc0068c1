// Stand-in for the EU wallet document manager (its Android library needs an identity library that
// is not served): stored documents and the manager that holds them.
package eu.europa.ec.eudi.wallet.document

import com.android.identity.crypto.Algorithm
import com.android.identity.crypto.EcSignature
import com.android.identity.securearea.KeyUnlockData
import com.android.identity.securearea.SecureArea
import eu.europa.ec.eudi.wallet.document.format.DocumentData
import eu.europa.ec.eudi.wallet.document.format.DocumentFormat
import eu.europa.ec.eudi.wallet.document.metadata.DocumentMetaData
import java.time.Instant

typealias DocumentId = String

interface Document {
    val id: DocumentId
    val name: String
}

/** A document the issuer has issued; its device key lives in secureArea under keyAlias. */
class IssuedDocument(
    override val id: DocumentId,
    override val name: String,
    val keyAlias: String,
    val secureArea: SecureArea,
    val createdAt: Instant,
    val validFrom: Instant,
    val validUntil: Instant,
    val data: DocumentData,
    val metadata: DocumentMetaData? = null,
) : Document {
    val format: DocumentFormat get() = data.format

    fun isValidAt(time: Instant): Boolean = !time.isBefore(validFrom) && !time.isAfter(validUntil)

    fun sign(
        dataToSign: ByteArray,
        algorithm: Algorithm = Algorithm.ES256,
        keyUnlockData: KeyUnlockData? = null,
    ): Result<EcSignature> = runCatching { secureArea.sign(keyAlias, algorithm, dataToSign, keyUnlockData) }
}

interface DocumentManager {
    /** A new document of the format, its device key made in the secure area. */
    fun createDocument(format: DocumentFormat, name: String): UnsignedDocument

    /** Stores the issuer's data for a document made here; the result is the stored document. */
    fun storeIssuedDocument(unsignedDocument: UnsignedDocument, issuerData: ByteArray): IssuedDocument

    fun getDocuments(): List<Document>

    fun getDocumentById(documentId: DocumentId): Document?

    /** False when there was no such document. */
    fun deleteDocumentById(documentId: DocumentId): Boolean
}
