package lv.sollevel.corelogic.controller

import androidx.biometric.BiometricPrompt
import eu.europa.ec.eudi.wallet.document.Document
import eu.europa.ec.eudi.wallet.document.DocumentId
import eu.europa.ec.eudi.openid4vci.CredentialIssuerMetadata
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.issue.openid4vci.Offer
import kotlinx.coroutines.flow.Flow

enum class IssuanceMethod {
    OPENID4VCI
}

/**
 * What the user does when a document's key needs authentication before issuance can go on.
 */
class DeviceAuthenticationResult(
    val onAuthenticationSuccess: () -> Unit = {},
    val onAuthenticationError: () -> Unit = {},
)

/** States of an issuance of one or more documents. */
sealed class IssueDocumentsPartialState {
    data class Failure(val errorMessage: String) : IssueDocumentsPartialState()
    data class Success(val documentIds: List<DocumentId>) : IssueDocumentsPartialState()
    data class PartialSuccess(val documentIds: List<DocumentId>, val nonIssuedDocuments: Map<String, String>) :
        IssueDocumentsPartialState()
    data class UserAuthRequired(val crypto: BiometricPrompt.CryptoObject?, val resultHandler: DeviceAuthenticationResult) :
        IssueDocumentsPartialState()
    /** deferredDocuments: id to name of each document the issuer will deliver later. */
    data class DeferredSuccess(val deferredDocuments: Map<DocumentId, String>) : IssueDocumentsPartialState()
}

/** States of an issuance of one document, as the screens show it. */
sealed class IssueDocumentPartialState {
    data class Failure(val errorMessage: String) : IssueDocumentPartialState()
    data class Success(val documentId: DocumentId) : IssueDocumentPartialState()
    data class UserAuthRequired(val crypto: BiometricPrompt.CryptoObject?, val resultHandler: DeviceAuthenticationResult) :
        IssueDocumentPartialState()
    data class DeferredSuccess(val deferredDocuments: Map<DocumentId, String>) : IssueDocumentPartialState()
}

sealed class DeleteDocumentPartialState {
    data class Failure(val errorMessage: String) : DeleteDocumentPartialState()
    data object Success : DeleteDocumentPartialState()
}

sealed class DeleteAllDocumentsPartialState {
    data class Failure(val errorMessage: String) : DeleteAllDocumentsPartialState()
    data object Success : DeleteAllDocumentsPartialState()
}

sealed class AddSampleDataPartialState {
    data class Failure(val error: String) : AddSampleDataPartialState()
    data object Success : AddSampleDataPartialState()
}

sealed class ResolveDocumentOfferPartialState {
    data class Failure(val errorMessage: String) : ResolveDocumentOfferPartialState()
    data class Success(val offer: Offer) : ResolveDocumentOfferPartialState()
}

/**
 * The wallet's documents: listing, issuance, sample documents, deletion and bookmarks.
 */
interface WalletCoreDocumentsController {
    fun getAllDocuments(): List<Document>

    fun getAllIssuedDocuments(): List<IssuedDocument>

    fun getDocumentById(documentId: DocumentId): Document?

    /** The metadata of the issuer that issuance by configuration id asks: the documents it issues. */
    suspend fun getIssuerMetadata(): Result<CredentialIssuerMetadata>

    fun resolveDocumentOffer(offerUri: String): Flow<ResolveDocumentOfferPartialState>

    fun issueDocument(issuanceMethod: IssuanceMethod, configId: String): Flow<IssueDocumentPartialState>

    fun issueDocumentsByOfferUri(offerUri: String, txCode: String? = null): Flow<IssueDocumentsPartialState>

    /** Stores the app's sample documents (assets/sample_data.json) like issued ones. */
    fun addSampleData(): Flow<AddSampleDataPartialState>

    fun deleteDocument(documentId: DocumentId): Flow<DeleteDocumentPartialState>

    /** Deletes every other document first and the main PID last, only when the others are gone. */
    fun deleteAllDocuments(mainPidDocumentId: DocumentId): Flow<DeleteAllDocumentsPartialState>

    fun isDocumentBookmarked(documentId: DocumentId): Boolean

    suspend fun storeBookmark(documentId: DocumentId)

    suspend fun deleteBookmark(documentId: DocumentId)
}
