/*
 * Serves a fixed set of action names that the web front end sends through BaseBridge. handle
 * dispatches each request by its action to the add-document, offer, eParaksts identity or signing
 * interactors. It turns their flows or Results into success or error responses through emitEvent.
 * The eParaksts identity and PID-offer actions go through withSession, which reuses a stored
 * session token or runs the sign-in, waits for a broadcast with the new token and saves it. File
 * actions need the hosting ComponentActivity, found by unwrapping the WebView's context.
 */
package lv.sollevel.issuancefeature.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import lv.sollevel.commonfeature.features.issuance.IdentitySelectionRepository
import lv.sollevel.commonfeature.features.offer.OfferUiConfig
import lv.sollevel.corelogic.controller.IssueDocumentPartialState
import lv.sollevel.corelogic.controller.IssueDocumentsPartialState
import lv.sollevel.corelogic.util.CoreActions
import lv.sollevel.issuancefeature.ui.document.add.AddDocumentInteractor
import lv.sollevel.issuancefeature.ui.document.offer.DocumentOfferInteractor
import lv.sollevel.networklogic.session.TokenStorage
import lv.sollevel.signfeature.interactor.EParakstIdentitiesInteractor
import lv.sollevel.signfeature.interactor.EParakstIdentitiesState
import lv.sollevel.signfeature.interactor.SignDocumentInteractor
import lv.sollevel.signfeature.ui.EParakstAuthDoneActivity
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.core.BaseBridge
import lv.sollevel.webbridge.core.BridgeRequest
import lv.taltavex.passportprobe.PassportPhotoIdActivity
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The web front end's way to add documents (the issuer's options, credential offers, issuance, sample documents,
 * the wallet backend's PID offer) and to sign with eParaksts (sign-in and identities, signing and e-sealing a picked file,
 * container validation, download, closing the session); the eParaksts sign-in opens the backend session.
 */
class IssuanceBridge(
    navigationService: WebNavigationService,
    private val addDocumentInteractor: AddDocumentInteractor,
    private val documentOfferInteractor: DocumentOfferInteractor,
    private val eParakstIdentitiesInteractor: EParakstIdentitiesInteractor,
    private val signDocumentInteractor: SignDocumentInteractor,
) : BaseBridge(navigationService), KoinComponent {

    /**
     * Injected lazily from Koin rather than through the constructor; withSession reads and saves
     * the session token here.
     */
    private val tokenStorage: TokenStorage by inject()

    /**
     * handle's when has no else branch, so a request whose action matches none of its branches
     * gets no response from it.
     */
    override val actions = setOf(
        GET_DOCUMENT_OPTIONS, RESOLVE_OFFER, ISSUE_DOCUMENT, ISSUE_OFFER, ADD_SAMPLE_DATA, CREATE_PHOTO_ID,
        GET_DOCUMENT_OFFER, GET_EPARAKSTS_IDENTITIES, GET_IDENTITY_OPTIONS, SIGN_DOCUMENT, VALIDATE_CONTAINER,
        DOWNLOAD_DOCUMENT, CLOSE_SIGNING_SESSION
    )

    override suspend fun handle(request: BridgeRequest) {
        when (request.action) {
            GET_DOCUMENT_OPTIONS ->
                addDocumentInteractor.getAddDocumentOptions().collect(DocumentOptionsCollector(this, request))
            // A missing offerUri becomes an empty string, which still goes to the resolver rather
            // than being rejected here.
            RESOLVE_OFFER -> {
                val config = OfferUiConfig(request.param("offerUri").orEmpty())
                documentOfferInteractor.resolveDocumentOffer(config.offerURI).collect(OfferCodeDataCollector(config, this, request))
            }
            // Success answers a one-element documentIds list, and deferred issuance answers the
            // map's values. A failure gives an error response. UserAuthRequired calls the
            // handler's onAuthenticationError and emits nothing here.
            ISSUE_DOCUMENT -> addDocumentInteractor.issueDocument(request.param("configId").orEmpty()).collect { state ->
                when (state) {
                    is IssueDocumentPartialState.Success -> answerIssued(request, listOf(state.documentId))
                    is IssueDocumentPartialState.DeferredSuccess -> answerDeferred(request, state.deferredDocuments)
                    is IssueDocumentPartialState.Failure -> emitEvent(createErrorResponse(request, state.errorMessage))
                    is IssueDocumentPartialState.UserAuthRequired -> state.resultHandler.onAuthenticationError()
                }
            }
            // txCode is passed as null when absent, while offerUri defaults to an empty string.
            ISSUE_OFFER -> documentOfferInteractor.issueDocuments(request.param("offerUri").orEmpty(), request.param("txCode"))
                .collect { answerIssuance(request, it) }
            ADD_SAMPLE_DATA -> addDocumentInteractor.addSampleData().collect(SampleDocumentsCollector(this, request))
            CREATE_PHOTO_ID -> {
                // Without an attached WebView the request ends with no response at all.
                val context = webView?.context ?: return
                // The activity is started from inside issuePhotoId only after its listener is
                // registered, so the read's result is already being waited for.
                documentOfferInteractor.issuePhotoId { context.startActivity(Intent(context, PassportPhotoIdActivity::class.java)) }
                    .collect { answerIssuance(request, it) }
            }
            // The token is not used here; the session only ensures a sign-in. Failure goes to the
            // eParaksts collector and UserAuthRequired only to the request. Every other state goes
            // to both, with Complete emitted first.
            GET_DOCUMENT_OFFER -> withSession(request) { collector, _ ->
                documentOfferInteractor.issuePidOffer().collect { state ->
                    when (state) {
                        is IssueDocumentsPartialState.Failure -> collector.emit(EParakstIdentitiesState.Failure(state.errorMessage))
                        is IssueDocumentsPartialState.UserAuthRequired -> answerIssuance(request, state)
                        else -> {
                            collector.emit(EParakstIdentitiesState.Complete)
                            answerIssuance(request, state)
                        }
                    }
                }
            }
            // The token is either the stored one or the one the sign-in just produced.
            GET_EPARAKSTS_IDENTITIES -> withSession(request) { collector, token ->
                eParakstIdentitiesInteractor.getIdentities(token).collect(collector)
            }
            // Answered at once from IdentitySelectionRepository, with no interactor or session
            // involved.
            GET_IDENTITY_OPTIONS ->
                emitEvent(createSuccessResponse(request, IdentitySelectionRepository.getSelectionOptions()))
            // Any type other than eseal, including a missing one, signs rather than seals.
            SIGN_DOCUMENT -> withActivity(request) { activity ->
                signDocumentInteractor.signDocument(activity, request.param("sid").orEmpty(), request.param("type") == ESEAL)
            }
            VALIDATE_CONTAINER -> withActivity(request) { signDocumentInteractor.validateContainer(it) }
            // The downloaded file is reported by name and absolute path. For example, a file
            // report.edoc answers fileName report.edoc and its full path.
            DOWNLOAD_DOCUMENT -> answer(
                request,
                signDocumentInteractor.downloadDocument(request.param("requestId").orEmpty())
                    .map { mapOf("fileName" to it.name, "path" to it.absolutePath) }
            )
            // type defaults to sign. The success payload is null, so only the fact of closing is
            // reported.
            CLOSE_SIGNING_SESSION -> answer(
                request,
                signDocumentInteractor.closeSigningSession(request.param("requestId").orEmpty(), request.param("type") ?: SIGN)
                    .map { null }
            )
        }
    }

    /**
     * Runs [block] in the backend session, after a sign-in when there is no session token yet: the
     * eParaksts sign-in page opens in the WebView and returns through EParakstAuthDoneActivity,
     * whose broadcast resumes the flow with the token of the session it opened.
     */
    private suspend fun withSession(request: BridgeRequest, block: suspend (EParakstFlowCollector, String) -> Unit) {
        // Made once, so the sign-in states and block's states reach the same request.
        val collector = EParakstFlowCollector(this, request)
        // With a stored token the sign-in is skipped entirely.
        tokenStorage.getToken()?.let { return block(collector, it) }
        // The same application context registers the receiver and later unregisters it.
        val context = webView?.context?.applicationContext
        val signIn = CompletableDeferred<Intent>()
        var receiver: BroadcastReceiver? = null
        // A null token starts the sign-in. On RedirectToAuth the receiver is registered before
        // that state is forwarded, so the broadcast is listened for before the web side acts on
        // the redirect.
        eParakstIdentitiesInteractor.getIdentities(null).collect { state ->
            if (state is EParakstIdentitiesState.RedirectToAuth && context != null) {
                receiver = context.awaitBroadcast(CoreActions.EPARAKSTS_AUTH_DONE, signIn)
            }
            collector.emit(state)
        }
        // Without a RedirectToAuth, or without a context, the flow stops here: only the forwarded
        // states were sent, and block does not run.
        val registered = receiver ?: return
        // await suspends until the broadcast arrives; the finally unregisters the receiver even if
        // the wait is cancelled.
        val result = try {
            signIn.await()
        } finally {
            context?.unregisterReceiver(registered)
        }
        // A result without a token counts as a failed sign-in. The activity's error extra, or
        // SIGN_IN_FAILED, goes to the collector and block does not run.
        val token = result.getStringExtra(EParakstAuthDoneActivity.EXTRA_TOKEN)
            ?: return collector.emit(
                EParakstIdentitiesState.Failure(result.getStringExtra(EParakstAuthDoneActivity.EXTRA_ERROR) ?: SIGN_IN_FAILED)
            )
        // Saved before block runs, so later actions take the early return above instead of signing
        // in again.
        tokenStorage.saveToken(token)
        block(collector, token)
    }

    /**
     * Not exported, so broadcasts from other apps never reach it; complete ignores every broadcast
     * after the first.
     */
    private fun Context.awaitBroadcast(action: String, result: CompletableDeferred<Intent>): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                result.complete(intent)
            }
        }
        ContextCompat.registerReceiver(this, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        return receiver
    }

    /** Runs [block] with the activity that shows the web front end, for the system file picker. */
    private suspend fun <T> withActivity(request: BridgeRequest, block: suspend (ComponentActivity) -> Result<T>) {
        // Without a reachable activity the request gets the NO_SCREEN error and block never runs.
        val activity = webView?.context?.componentActivity()
            ?: return emitEvent(createErrorResponse(request, NO_SCREEN))
        answer(request, block(activity))
    }

    /**
     * Every failure's text comes from signDocumentInteractor.errorMessage, including failures of
     * the download and close actions.
     */
    private fun <T> answer(request: BridgeRequest, result: Result<T>) = emitEvent(
        result.fold(
            onSuccess = { createSuccessResponse(request, it) },
            onFailure = { createErrorResponse(request, signDocumentInteractor.errorMessage(it)) }
        )
    )

    /**
     * Full and partial success both answer with the issued ids, so the web side cannot tell them
     * apart.
     */
    private fun answerIssuance(request: BridgeRequest, state: IssueDocumentsPartialState) = when (state) {
        is IssueDocumentsPartialState.Success -> answerIssued(request, state.documentIds)
        is IssueDocumentsPartialState.PartialSuccess -> answerIssued(request, state.documentIds)
        is IssueDocumentsPartialState.DeferredSuccess -> answerDeferred(request, state.deferredDocuments)
        is IssueDocumentsPartialState.Failure -> emitEvent(createErrorResponse(request, state.errorMessage))
        is IssueDocumentsPartialState.UserAuthRequired -> state.resultHandler.onAuthenticationError()
    }

    /**
     * Ids a and b answer the payload documentIds: [a, b].
     */
    private fun answerIssued(request: BridgeRequest, documentIds: List<String>) =
        emitEvent(createSuccessResponse(request, mapOf("documentIds" to documentIds)))

    /**
     * Only the map's values are sent and its keys are dropped; a map {k1: v1} answers deferred:
     * [v1].
     */
    private fun answerDeferred(request: BridgeRequest, deferredDocuments: Map<String, String>) =
        emitEvent(createSuccessResponse(request, mapOf("deferred" to deferredDocuments.values.toList())))

    /**
     * Both an absent key and an explicit JSON null give null.
     */
    private fun BridgeRequest.param(name: String): String? =
        payload.get(name)?.takeUnless { it.isJsonNull }?.asString

    /**
     * Walks the ContextWrapper chain, since the WebView's context may wrap the activity; tailrec
     * makes the walk a loop.
     */
    private tailrec fun Context.componentActivity(): ComponentActivity? = when (this) {
        is ComponentActivity -> this
        is ContextWrapper -> baseContext.componentActivity()
        else -> null
    }

    /**
     * The action names are matched against the action of each incoming request. SIGN and ESEAL are
     * the values of its type parameter.
     */
    private companion object {
        const val GET_DOCUMENT_OPTIONS = "getDocumentOptions"
        const val RESOLVE_OFFER = "resolveOffer"
        const val ISSUE_DOCUMENT = "issueDocument"
        const val ISSUE_OFFER = "issueOffer"
        const val ADD_SAMPLE_DATA = "addSampleData"
        const val CREATE_PHOTO_ID = "createPhotoId"
        const val GET_DOCUMENT_OFFER = "getDocumentOffer"
        const val GET_EPARAKSTS_IDENTITIES = "getEParakstIdentities"
        const val GET_IDENTITY_OPTIONS = "getIdentitySelectionOptions"
        const val SIGN_DOCUMENT = "signDocument"
        const val VALIDATE_CONTAINER = "validateContainer"
        const val DOWNLOAD_DOCUMENT = "downloadSignedDocument"
        const val CLOSE_SIGNING_SESSION = "closeSigningSession"
        const val SIGN = "sign"
        const val ESEAL = "eseal"
        const val SIGN_IN_FAILED = "eParaksts sign-in failed"
        const val NO_SCREEN = "No screen to pick a file on"
    }
}
