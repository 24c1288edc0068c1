/*
 * Keeps the wallet's documents in the wallet core's document manager and issues new ones through
 * one OpenID4VCI manager, built on first use, whose HTTP client hands this controller to its
 * interceptor and response validator. Issuance runs inside callback flows: issuanceCallback folds
 * the manager's events into one final state and closes the channel, and issuance by offer logs a
 * DOCUMENT_ISSUED transaction for each issued id as states pass through. Loading samples and
 * deleting a document change storage first and then refresh DigitalRegistry with the issued
 * documents. Deleting everything reuses the single deletion, with the main PID last.
 */
package lv.sollevel.corelogic.controller

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import eu.europa.ec.eudi.openid4vci.CredentialIssuerMetadata
import eu.europa.ec.eudi.wallet.EudiWallet
import eu.europa.ec.eudi.wallet.document.Document
import eu.europa.ec.eudi.wallet.document.DocumentId
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.sample.loadMdocSampleDocuments
import eu.europa.ec.eudi.wallet.issue.openid4vci.IssueEvent
import eu.europa.ec.eudi.wallet.issue.openid4vci.OfferResult
import eu.europa.ec.eudi.wallet.issue.openid4vci.OpenId4VciManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.corelogic.dcapi.DigitalRegistry
import lv.sollevel.corelogic.model.toDocumentIdentifier
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.BookmarkStorageController
import lv.sollevel.storagelogic.controller.TransactionStorageController
import lv.sollevel.storagelogic.model.Transaction
import lv.sollevel.storagelogic.model.TransactionType

/**
 * The wallet's documents over the wallet core: issuance through its OpenID4VCI manager (on HTTP
 * clients that filter one issuer's metadata and let invalid_proof retries through), deletion,
 * bookmarks, and the transaction log. After any change the system credential registry gets the
 * issued documents.
 */
class WalletCoreDocumentsControllerImpl(
    private val resourceProvider: ResourceProvider,
    private val eudiWallet: EudiWallet,
    private val transactionStorageController: TransactionStorageController,
    private val bookmarkStorageController: BookmarkStorageController,
    private val prefKeys: PrefKeys,
    private val secureAreaRepository: SecureAreaRepository,
) : WalletCoreDocumentsController {

    internal val issuanceLogTag = "EdimIssuance"

    /**
     * Looked up again on each access rather than cached; it is the fallback text wherever an
     * exception has no localized message.
     */
    internal val documentErrorMessage: String
        get() = resourceProvider.getString(R.string.common_error_message)

    /**
     * Created on first use and then shared by the metadata lookup, offer resolution and issuance,
     * so the attestation set by configureRuntimeClientAttestation goes to the same manager that
     * issues.
     */
    internal val openId4VciManager: OpenId4VciManager by lazy {
        eudiWallet.createOpenId4VciManager {
            HttpClient(OkHttp) {
                engine { addInterceptor(CredentialIssuerMetadataInterceptor(this@WalletCoreDocumentsControllerImpl)) }
                HttpResponseValidator {
                    handleResponseExceptionWithRequest { cause, request -> allowInvalidProofRetry(cause, request) }
                }
            }
        }
    }

    override fun getAllDocuments(): List<Document> = eudiWallet.getDocuments()

    /**
     * Keeps only the IssuedDocument instances among the wallet's documents; each registry refresh
     * in this class and each issuance log works on this narrowed list.
     */
    override fun getAllIssuedDocuments(): List<IssuedDocument> = getAllDocuments().filterIsInstance<IssuedDocument>()

    /**
     * Narrows the interface's Document? to IssuedDocument?, so a stored document of any other kind
     * comes back as null, and deleteDocument then writes no DOCUMENT_DELETED entry for it.
     */
    override fun getDocumentById(documentId: DocumentId): IssuedDocument? =
        eudiWallet.documentManager.getDocumentById(documentId) as? IssuedDocument

    override suspend fun getIssuerMetadata(): Result<CredentialIssuerMetadata> = openId4VciManager.getIssuerMetadata()

    override fun resolveDocumentOffer(offerUri: String): Flow<ResolveDocumentOfferPartialState> = callbackFlow {
        // The offer is normalized first, so a bare JSON offer is accepted as well as a URI.
        openId4VciManager.resolveDocumentOffer(normalizeOfferUriForLibrary(offerUri)) { result ->
            val state = when (result) {
                is OfferResult.Success -> ResolveDocumentOfferPartialState.Success(result.offer)
                is OfferResult.Failure ->
                    ResolveDocumentOfferPartialState.Failure(result.cause.localizedMessage ?: documentErrorMessage)
            }
            // The callback is not a suspending context, so trySendBlocking is used; closing the
            // channel right after ends the flow with this single state.
            trySendBlocking(state)
            channel.close()
        }
        // Suspends the producer until the callback closes the channel; callbackFlow throws if its
        // block returns before the channel is closed.
        awaitClose()
    }

    /**
     * IssueDocumentBlock is invoked with this flow's collector and receives issuanceMethod and
     * configId unchanged.
     */
    override fun issueDocument(issuanceMethod: IssuanceMethod, configId: String): Flow<IssueDocumentPartialState> =
        flow { IssueDocumentBlock(this@WalletCoreDocumentsControllerImpl, issuanceMethod, configId)(this) }

    /**
     * Only Success and PartialSuccess carry issued ids. Each id is looked up and logged before the
     * state reaches the collector, and an id that isn't an IssuedDocument is skipped. For example,
     * PartialSuccess([a, b], {c: msg}) writes two log entries.
     */
    override fun issueDocumentsByOfferUri(offerUri: String, txCode: String?): Flow<IssueDocumentsPartialState> =
        callbackFlow { IssueDocumentsByOfferUriBlock(this@WalletCoreDocumentsControllerImpl, offerUri, txCode)(this) }
            .onEach { state ->
                val issued = when (state) {
                    is IssueDocumentsPartialState.Success -> state.documentIds
                    is IssueDocumentsPartialState.PartialSuccess -> state.documentIds
                    else -> emptyList()
                }
                issued.forEach { id -> getDocumentById(id)?.let { logIssued(it) } }
            }

    internal fun issueDocumentWithOpenId4VCI(configId: String): Flow<IssueDocumentsPartialState> = callbackFlow {
        // Must come before issueDocumentByConfigurationIdentifier so that the request goes out
        // with the current wallet unit attestation.
        configureRuntimeClientAttestation()
        openId4VciManager.issueDocumentByConfigurationIdentifier(configId, issuanceCallback(this))
        // Keeps the flow open until issuanceCallback closes the channel on Failure or Finished.
        awaitClose()
    }

    /**
     * Maps the manager's events onto issuance states; the flow ends with Finished or Failure.
     */
    internal fun issuanceCallback(scope: ProducerScope<IssueDocumentsPartialState>): OpenId4VciManager.OnIssueEvent {
        // Filled in as events arrive during one issuance; each call of issuanceCallback creates
        // fresh maps.
        val deferred = mutableMapOf<DocumentId, String>()
        // Keyed by document name, so when two documents with the same name fail, only the later
        // message is kept.
        val failed = mutableMapOf<String, String>()
        return OpenId4VciManager.OnIssueEvent { event ->
            when (event) {
                is IssueEvent.Started -> Unit
                is IssueEvent.DocumentIssued -> scope.launch { collectIssuedDocument(event) }
                is IssueEvent.DocumentFailed -> failed[event.name] = event.cause.localizedMessage ?: documentErrorMessage
                is IssueEvent.DocumentDeferred -> deferred[event.documentId] = event.name
                is IssueEvent.Failure -> {
                    // A failure of the whole issuance ends the flow at once, and any per-document
                    // results collected so far are not reported.
                    scope.trySendBlocking(IssueDocumentsPartialState.Failure(event.cause.localizedMessage ?: documentErrorMessage))
                    scope.channel.close()
                }
                is IssueEvent.Finished -> {
                    // Picks the final state in this order. With nothing issued, deferred documents
                    // give DeferredSuccess; otherwise the first recorded failure, or the generic
                    // message, gives Failure. With something issued, any failure gives
                    // PartialSuccess, and otherwise Success. For example, 1 issued and 1 failed
                    // gives PartialSuccess([id], {name: message}), while 0 issued, 2 deferred and
                    // 1 failed gives DeferredSuccess and the failure is not reported.
                    val state = when {
                        event.issuedDocuments.isEmpty() && deferred.isNotEmpty() ->
                            IssueDocumentsPartialState.DeferredSuccess(deferred.toMap())
                        event.issuedDocuments.isEmpty() ->
                            IssueDocumentsPartialState.Failure(failed.values.firstOrNull() ?: documentErrorMessage)
                        failed.isNotEmpty() ->
                            IssueDocumentsPartialState.PartialSuccess(event.issuedDocuments, failed.toMap())
                        else -> IssueDocumentsPartialState.Success(event.issuedDocuments)
                    }
                    scope.trySendBlocking(state)
                    scope.channel.close()
                }
            }
        }
    }

    /** A document was stored: the system credential registry gets the wallet's issued documents. */
    internal fun handleDocumentIssued(event: IssueEvent.DocumentIssued): Flow<Unit> = flow {
        // The registry gets every issued document in the wallet, not only the new one.
        DigitalRegistry.refresh(getAllIssuedDocuments())
        emit(Unit)
    }

    /** The wallet unit attestation from the backend authenticates this wallet to the issuer. */
    internal fun configureRuntimeClientAttestation() {
        // Reads the attestation from preferences on each call, so the next issuance uses a newly
        // stored attestation.
        openId4VciManager.setClientAttestation(prefKeys.getWalletUnitAttestation())
    }

    /** A raw JSON offer becomes an offer URI carrying it; anything else is only trimmed. */
    internal fun normalizeOfferUriForLibrary(offerUri: String): String {
        val trimmed = offerUri.trim()
        return if (trimmed.startsWith("{")) {
            "openid-credential-offer://?credential_offer=" + URLEncoder.encode(trimmed, "UTF-8")
        } else {
            trimmed
        }
    }

    /** Keeps only the FILTERED_CONFIG_IDS among the metadata's credential configurations. */
    internal fun filterCredentialIssuerMetadata(json: String): String {
        // Text that doesn't parse, or JSON that is not an object, is returned unchanged.
        val metadata = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return json
        // Metadata without a configurations member is passed through untouched.
        val configurations = metadata.getAsJsonObject(CREDENTIAL_CONFIGURATIONS) ?: return json
        val kept = JsonObject()
        configurations.entrySet()
            .filter { (id, _) -> id in FILTERED_CONFIG_IDS }
            .forEach { (id, configuration) -> kept.add(id, configuration) }
        // The original text is returned when no wanted id is present, so the metadata never ends
        // up with zero configurations, and also when every id is wanted. With pid_mdoc, pid_jwt_vc
        // and one other id, kept holds 2 of 3, so the rewritten JSON is returned.
        if (kept.size() == 0 || kept.size() == configurations.size()) return json
        metadata.add(CREDENTIAL_CONFIGURATIONS, kept)
        // The other members stay as parsed, but the output is compact JSON and loses the original
        // formatting.
        return metadata.toString()
    }

    internal suspend fun logTransaction(
        documentId: DocumentId,
        format: String,
        name: String,
        type: TransactionType,
        issuingAuthority: String?,
    ) = transactionStorageController.logTransaction(documentId, format, name, type, issuingAuthority)

    private suspend fun logIssued(document: IssuedDocument) = logTransaction(
        documentId = document.id,
        format = document.toDocumentIdentifier().formatType,
        name = document.name,
        type = TransactionType.DOCUMENT_ISSUED,
        issuingAuthority = null,
    )

    /**
     * Any exception from reading the asset, loading it or refreshing the registry becomes a single
     * Failure through catch.
     */
    override fun addSampleData(): Flow<AddSampleDataPartialState> = flow<AddSampleDataPartialState> {
        // The whole asset is read into memory, and use closes the stream before loading starts.
        val sampleData = resourceProvider.provideContext().assets.open(SAMPLE_DATA).use { it.readBytes() }
        eudiWallet.documentManager.loadMdocSampleDocuments(sampleData)
        DigitalRegistry.refresh(getAllIssuedDocuments())
        emitAddSampleDataSuccess()
    }.catch { emit(AddSampleDataPartialState.Failure(it.localizedMessage ?: documentErrorMessage)) }

    override fun deleteDocument(documentId: DocumentId): Flow<DeleteDocumentPartialState> = flow {
        // Fetched before deletion, because afterwards the document can no longer be looked up to
        // supply its id, format and name for the log.
        val document = getDocumentById(documentId)
        // When the document manager reports false, Failure is emitted and nothing follows: no
        // bookmark removal, no log and no registry refresh.
        if (!eudiWallet.documentManager.deleteDocumentById(documentId)) {
            emit(DeleteDocumentPartialState.Failure(documentErrorMessage))
            return@flow
        }
        // The bookmark is dropped only after the stored document is gone.
        bookmarkStorageController.removeBookmark(documentId)
        document?.let {
            logTransaction(it.id, it.toDocumentIdentifier().formatType, it.name, TransactionType.DOCUMENT_DELETED, null)
        }
        DigitalRegistry.refresh(getAllIssuedDocuments())
        emit(DeleteDocumentPartialState.Success)
    }

    override fun deleteAllDocuments(mainPidDocumentId: DocumentId): Flow<DeleteAllDocumentsPartialState> = flow {
        // Mutable holders handed to every RestOfDocsDeletedCollector and read after the loop. The
        // flag starts true, so a wallet holding only the PID goes straight to deleting it.
        val restOfAllDocsDeleted = Ref.BooleanRef().apply { element = true }
        val restOfAllDocsDeletedFailureReason = Ref.ObjectRef<String?>()
        // Each deletion is collected to completion before the next one starts.
        getAllDocuments().filter { it.id != mainPidDocumentId }.forEach { document ->
            deleteDocument(document.id).collect(
                RestOfDocsDeletedCollector(restOfAllDocsDeleted, restOfAllDocsDeletedFailureReason),
            )
        }
        // The main PID is deleted only if the flag is still true after all the others; its state
        // is forwarded to this flow's collector through DeleteAllDocumentsForwarder.
        if (restOfAllDocsDeleted.element) {
            deleteDocument(mainPidDocumentId).collect(DeleteAllDocumentsForwarder(this))
        } else {
            // Otherwise the PID is kept, and the recorded reason, or the generic message if none
            // was set, is emitted.
            emit(DeleteAllDocumentsPartialState.Failure(restOfAllDocsDeletedFailureReason.element ?: documentErrorMessage))
        }
    }

    override fun isDocumentBookmarked(documentId: DocumentId): Boolean = bookmarkStorageController.isBookmarked(documentId)

    override suspend fun storeBookmark(documentId: DocumentId) = bookmarkStorageController.addBookmark(documentId)

    override suspend fun deleteBookmark(documentId: DocumentId) = bookmarkStorageController.removeBookmark(documentId)

    companion object {
        /** The credential configurations requested from the France Identité playground issuer. */
        val FILTERED_CONFIG_IDS = setOf("eu.europa.ec.eudi.pid_mdoc", "eu.europa.ec.eudi.pid_jwt_vc")

        private const val CREDENTIAL_CONFIGURATIONS = "credential_configurations_supported"
        private const val SAMPLE_DATA = "sample_data.json"
    }
}

/** Stores one completed transaction of a document (also the presentations' log). */
internal suspend fun TransactionStorageController.logTransaction(
    documentId: DocumentId,
    format: String,
    name: String,
    type: TransactionType,
    authority: String?,
) = storeTransaction(
    Transaction(
        documentId = documentId,
        docType = format,
        nameSpace = name,
        status = TRANSACTION_COMPLETED,
        authority = authority,
        eventType = type.name,
    ),
)

/**
 * The status given to every entry stored by logTransaction, which also puts the format into
 * docType and the document name into nameSpace.
 */
private const val TRANSACTION_COMPLETED = "completed"
