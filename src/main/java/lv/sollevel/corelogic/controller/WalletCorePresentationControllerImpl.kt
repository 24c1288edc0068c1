/*
 * Runs a proximity presentation through the wallet's transfer manager, or a remote one through an
 * OpenID4VP manager created on first use. A listener registered at construction turns transfer
 * events into states on a buffered shared flow and keeps the last received request. Subscribing to
 * events starts the reverse engagement once when an Mdoc config is set, so setConfig has to come
 * first. sendResponse answers the received proximity request if there is one, otherwise the
 * resolved remote request, and then logs each disclosed document.
 */
package lv.sollevel.corelogic.controller

import android.content.ComponentName
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import androidx.activity.ComponentActivity
import eu.europa.ec.eudi.iso18013.transfer.TransferEvent
import eu.europa.ec.eudi.iso18013.transfer.response.device.DeviceResponse
import eu.europa.ec.eudi.iso18013.transfer.response.device.ProcessedDeviceRequest
import eu.europa.ec.eudi.iso18013.transfer.response.DisclosedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocuments
import eu.europa.ec.eudi.wallet.transfer.openId4vp.OpenId4VpManager
import eu.europa.ec.eudi.wallet.transfer.openId4vp.ResolvedPresentation
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import eu.europa.ec.eudi.wallet.EudiWallet
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onSubscription
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.corelogic.model.toDocumentIdentifier
import lv.sollevel.corelogic.service.WalletNfcEngagementService
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.TransactionStorageController
import lv.sollevel.storagelogic.model.TransactionType

/**
 * A proximity presentation over the wallet's transfer manager, whose events it passes on from its
 * creation until stopPresentation; or a remote one over the wallet's OpenID4VP manager. Each sent
 * response is logged for its documents.
 */
class WalletCorePresentationControllerImpl(
    private val eudiWallet: EudiWallet,
    private val resourceProvider: ResourceProvider,
    private val transactionStorageController: TransactionStorageController,
    private val prefKeys: PrefKeys,
    private val secureAreaRepository: SecureAreaRepository,
) : WalletCorePresentationController {

    /**
     * tryEmit never suspends. With no subscriber the event is dropped; with subscribers, tryEmit
     * returns false and the event is lost once 16 events are waiting for the slowest one.
     */
    private val mutableEvents = MutableSharedFlow<TransferEventPartialState>(extraBufferCapacity = EVENT_BUFFER)

    /** A reverse (mdoc QR) engagement starts once the screen listens, so that none of its events is lost. */
    override val events: SharedFlow<TransferEventPartialState> = mutableEvents.asSharedFlow().onSubscription {
        (config as? PresentationControllerConfig.Mdoc)?.takeIf { !reverseEngagementStarted }?.let {
            // The flag is set before starting, so a later subscriber doesn't start a second
            // engagement; it is never reset, so one controller starts at most one.
            reverseEngagementStarted = true
            eudiWallet.transferManager.startReverseEngagement(it.uri)
        }
    }

    /**
     * Null until setConfig. With a Ble config, or with none, subscribing starts nothing.
     */
    var config: PresentationControllerConfig? = null
        private set

    @Volatile
    private var reverseEngagementStarted = false

    /** The reader's request last received, for the request screen to answer. */
    @Volatile
    var processedRequest: ProcessedDeviceRequest? = null
        /**
         * Written by the listener and read by receivedRequest and sendResponse; nothing in this
         * class clears it, so once a proximity request has arrived, sendResponse keeps choosing
         * the reader.
         */
        private set

    private val transferListener = TransferEvent.Listener { event ->
        when (event) {
            TransferEvent.Connecting -> mutableEvents.tryEmit(TransferEventPartialState.Connecting)
            TransferEvent.Connected -> mutableEvents.tryEmit(TransferEventPartialState.Connected)
            is TransferEvent.RequestReceived -> {
                // Stored before the state is emitted, so a screen that reacts to RequestReceived
                // finds the request through receivedRequest.
                processedRequest = event.processedRequest
                mutableEvents.tryEmit(TransferEventPartialState.RequestReceived)
            }
            // No state is emitted here; sendResponse reports the outcome itself.
            TransferEvent.ResponseSent -> Unit
            TransferEvent.Disconnected -> mutableEvents.tryEmit(TransferEventPartialState.Disconnected)
            is TransferEvent.Error -> mutableEvents.tryEmit(TransferEventPartialState.Error(event.error.message ?: event.error.javaClass.simpleName))
        }
    }

    init {
        // Registered once, at construction; stopPresentation is the only place it is removed.
        eudiWallet.transferManager.addTransferEventListener(transferListener)
    }

    override fun setConfig(config: PresentationControllerConfig) {
        this.config = config
    }

    override fun toggleNfcEngagement(componentActivity: ComponentActivity, toggle: Boolean) {
        // On a device without an NFC adapter the call does nothing.
        val cardEmulation = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(componentActivity) ?: return)
        if (toggle) {
            // Android honours the preferred service only while this activity is in the foreground;
            // unsetPreferredService gives routing back to the default.
            cardEmulation.setPreferredService(componentActivity, ComponentName(componentActivity, WalletNfcEngagementService::class.java))
        } else {
            cardEmulation.unsetPreferredService(componentActivity)
        }
    }

    override fun qrEngagementUri(): String = eudiWallet.transferManager.qrEngagementUri()

    override fun stopPresentation() {
        // The listener is removed before stopping, so no event raised while stopping is passed on.
        eudiWallet.transferManager.removeTransferEventListener(transferListener)
        eudiWallet.transferManager.stopPresentation()
    }

    /**
     * Built only for remote presentations, with an HTTP client that negotiates JSON content.
     */
    private val openId4VpManager: OpenId4VpManager by lazy {
        eudiWallet.createOpenId4VpManager { HttpClient(OkHttp) { install(ContentNegotiation) { json() } } }
    }

    /**
     * Set only when resolveRequestUri succeeds; a failed resolution keeps the earlier value.
     */
    private var resolvedPresentation: ResolvedPresentation? = null

    override val verifierName: String?
        get() = resolvedPresentation?.verifierName

    override suspend fun resolveRequestUri(uri: String): Result<RequestedDocuments> = runCatching {
        openId4VpManager.resolveRequestUri(uri).also { resolvedPresentation = it }.requestedDocuments
    }

    override fun receivedRequest(): Result<RequestedDocuments> =
        runCatching { checkNotNull(processedRequest) { "No request received" }.requestedDocuments }

    override fun sendResponse(disclosedDocuments: DisclosedDocuments): Flow<SendResponsePartialState> = flow {
        val received = processedRequest
        val presentation = resolvedPresentation
        // With neither a proximity request nor a resolved remote one, only a Failure is emitted.
        if (received == null && presentation == null) return@flow emit(SendResponsePartialState.Failure("No presentation request"))
        emit(SendResponsePartialState.RequestReadyToBeSent)
        // A received proximity request wins over a resolved remote one, and the check above makes
        // presentation non-null in the else branch. Any exception thrown while sending becomes
        // Failure.
        runCatching { if (received != null) sendToReader(received, disclosedDocuments) else openId4VpManager.sendResponse(presentation!!, disclosedDocuments) }
            .onSuccess { redirect ->
                logPresented(disclosedDocuments, redirect)
                // A redirect URI from the verifier becomes Redirect; the reader path returns null,
                // which gives Success.
                emit(redirect?.let(SendResponsePartialState::Redirect) ?: SendResponsePartialState.Success)
            }
            .onFailure { emit(SendResponsePartialState.Failure(it.message ?: resourceProvider.getString(R.string.common_error_message))) }
    }

    /**
     * One DOCUMENT_PRESENTED (DOCUMENT_PAYMENT after a payment redirect, one to /complete/) per sent
     * document, the verifier's name as authority. The response is sent already: a log that fails is left out.
     */
    private suspend fun logPresented(disclosedDocuments: DisclosedDocuments, redirect: URI?) = runCatching {
        // Matches the substring anywhere in the URI: a redirect whose path is /pay/complete/1
        // gives DOCUMENT_PAYMENT, and no redirect gives DOCUMENT_PRESENTED.
        val type = if (redirect?.toString()?.contains(PAYMENT_REDIRECT) == true) TransactionType.DOCUMENT_PAYMENT else TransactionType.DOCUMENT_PRESENTED
        // Disclosed documents that are no longer stored, or are not IssuedDocument, are skipped.
        // For a proximity response, verifierName is null unless a remote request was resolved
        // earlier.
        disclosedDocuments.mapNotNull { eudiWallet.documentManager.getDocumentById(it.documentId) as? IssuedDocument }.forEach {
            transactionStorageController.logTransaction(it.id, it.toDocumentIdentifier().formatType, it.name, type, verifierName)
        }
    }

    /** The DeviceResponse goes to the reader over the proximity session, which it ends; a reader gives no redirect. */
    private fun sendToReader(request: ProcessedDeviceRequest, disclosedDocuments: DisclosedDocuments): URI? {
        // A failure from generateResponse is rethrown here, and so is a ClassCastException for a
        // response that isn't a DeviceResponse; sendResponse turns either into Failure.
        val response = request.generateResponse(disclosedDocuments).getOrThrow() as DeviceResponse
        eudiWallet.transferManager.sendResponse(response.deviceResponseBytes)
        return null
    }

    private companion object {
        const val EVENT_BUFFER = 16
        const val PAYMENT_REDIRECT = "/complete/"
    }
}
