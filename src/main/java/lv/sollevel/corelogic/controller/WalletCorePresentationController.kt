package lv.sollevel.corelogic.controller

import androidx.activity.ComponentActivity
import eu.europa.ec.eudi.iso18013.transfer.response.DisclosedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocuments
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

/** How a proximity presentation is engaged; route is the screen to go to once it succeeds. */
sealed class PresentationControllerConfig {
    /** NFC engagement, then BLE. */
    data class Ble(val route: String) : PresentationControllerConfig()

    /** Reverse engagement from the reader's mdoc: QR code. */
    data class Mdoc(val uri: String, val route: String) : PresentationControllerConfig()
}

/** States of a proximity presentation's transfer, as the screens show them. */
sealed class TransferEventPartialState {
    data object Connecting : TransferEventPartialState()
    data object Connected : TransferEventPartialState()
    data object RequestReceived : TransferEventPartialState()
    data class Error(val error: String) : TransferEventPartialState()
    data object Disconnected : TransferEventPartialState()
}

/** States of sending a remote presentation's response to its verifier. */
sealed class SendResponsePartialState {
    data object RequestReadyToBeSent : SendResponsePartialState()
    data object Success : SendResponsePartialState()
    data class Redirect(val uri: URI) : SendResponsePartialState()
    data class Failure(val error: String) : SendResponsePartialState()
}

/**
 * One presentation: ISO 18013-5 proximity (engagement over NFC or an mdoc QR code, then the
 * transfer's events) or a remote OpenID4VP request.
 */
interface WalletCorePresentationController {
    val events: SharedFlow<TransferEventPartialState>

    fun setConfig(config: PresentationControllerConfig)

    /** Makes the wallet's NFC engagement service the one that answers readers while activity is in front. */
    fun toggleNfcEngagement(componentActivity: ComponentActivity, toggle: Boolean)

    /** The device engagement as an `mdoc:` QR code for a reader to scan. */
    fun qrEngagementUri(): String

    fun stopPresentation()

    /** The client id of the verifier whose remote (OpenID4VP) request was resolved last. */
    val verifierName: String?

    /** Fetches and checks the verifier's request behind an openid4vp URI: the stored documents it asks for. */
    suspend fun resolveRequestUri(uri: String): Result<RequestedDocuments>

    /** The stored documents the reader's proximity request (the one last received) asks for. */
    fun receivedRequest(): Result<RequestedDocuments>

    /** Sends the disclosed documents to the reader of the received request, else to the verifier of the resolved one. */
    fun sendResponse(disclosedDocuments: DisclosedDocuments): Flow<SendResponsePartialState>
}
