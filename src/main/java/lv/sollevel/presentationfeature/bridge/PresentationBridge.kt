package lv.sollevel.presentationfeature.bridge

import android.util.Log
import com.google.gson.JsonElement
import java.util.concurrent.ConcurrentHashMap
import lv.sollevel.commonfeature.config.PresentationMode
import lv.sollevel.commonfeature.features.PresentationConfigStore
import lv.sollevel.commonfeature.features.request.transformer.PresentationDocument
import lv.sollevel.commonfeature.features.request.transformer.RequestTransformer
import lv.sollevel.commonfeature.features.success.SuccessUIConfig
import lv.sollevel.corelogic.controller.WalletCorePresentationController
import lv.sollevel.corelogic.di.getOrCreatePresentationScope
import lv.sollevel.corelogic.util.PresentationDocumentSelection
import lv.sollevel.presentationfeature.interactor.PaymentPresentationInteractor
import lv.sollevel.presentationfeature.interactor.PresentationLoadingInteractor
import lv.sollevel.presentationfeature.interactor.PresentationRequestInteractor
import lv.sollevel.presentationfeature.interactor.PresentationRequestInteractorPartialState
import lv.sollevel.uilogic.navigation.CommonScreens
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.uilogic.navigation.Screen
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.uilogic.serializer.UiSerializer
import lv.sollevel.webbridge.core.BaseBridge
import lv.sollevel.webbridge.core.BridgeRequest
import org.koin.core.component.KoinComponent

/**
 * The web front end's side of a verifier's presentation request: the request's documents and rows,
 * the user's confirmation (sent through the loading interactor, observed by ConfirmRequestCollector)
 * or cancellation, and the payment hand-off after a payment redirect. The interactors live in the
 * presentation scope, opened for each request and closed by cleanupPresentation. It also opens the
 * native screens that start a presentation or a scan: the QR scanner and the wallet's presentation QR.
 */
class PresentationBridge(
    navigationService: WebNavigationService,
    private val paymentPresentationInteractor: PaymentPresentationInteractor,
    private val uiSerializer: UiSerializer,
) : BaseBridge(navigationService), KoinComponent {

    override val actions = setOf(ACTION_REQUEST_DATA, ACTION_CONFIRM, ACTION_CANCEL, ACTION_SCAN_QR, ACTION_SHOW_QR)

    internal val logTag = "EdimPresentation"
    internal val enableVerbosePresentationLogs = false

    /** The documents of the current request as the page shows them. */
    @Volatile
    internal var currentDocuments: List<PresentationDocument> = emptyList()
        private set

    private var verifierName: String? = null

    /** Ids of the requests already answered, so a request gets one answer; forgotten with the presentation or a newly loaded request. */
    private val answeredRequests = ConcurrentHashMap.newKeySet<String>()

    override suspend fun handle(request: BridgeRequest) = when (request.action) {
        ACTION_REQUEST_DATA -> handleRequestData(request)
        ACTION_CONFIRM -> handleConfirmRequest(request)
        ACTION_SCAN_QR -> openNativeScreen(request, CommonScreens.QrScan)
        ACTION_SHOW_QR -> openNativeScreen(request, CommonScreens.PresentationQr)
        else -> handleCancel(request)
    }

    /** Opens a screen of the common graph (the QR scanner, the wallet's presentation QR) with an empty config. */
    private suspend fun openNativeScreen(request: BridgeRequest, screen: Screen) {
        navigationService.navigate(NavigationCommand.ToNative(screen.screenRoute.substringBefore('{')))
        emitEvent(createSuccessResponse(request, null))
    }

    private suspend fun handleRequestData(request: BridgeRequest) {
        val mode = PresentationConfigStore.config?.mode
            ?: return emitEvent(createErrorResponse(request, "No presentation request"))
        answeredRequests.clear()
        // The interactors resolve the controller of the open presentation scope, which holds a
        // proximity (Ble, Mdoc) request its reader sent.
        getOrCreatePresentationScope()
        val interactor = getKoin().get<PresentationRequestInteractor>()
        when (val state = interactor.getRequestData((mode as? PresentationMode.OpenId4Vp)?.uri)) {
            is PresentationRequestInteractorPartialState.Success -> {
                currentDocuments = state.requestDocuments
                verifierName = state.verifierName
                emitEvent(createSuccessResponse(request, mapOf("verifierName" to state.verifierName, "documents" to state.requestDocuments)))
            }
            is PresentationRequestInteractorPartialState.NoData ->
                emitEvent(createErrorResponse(request, "No requested document is in the wallet"))
            is PresentationRequestInteractorPartialState.Failure ->
                emitEvent(createErrorResponse(request, normalizePresentationError(state.error)))
        }
    }

    /** Sends the documents the user selected (payload "documents"; may be left out when one was requested). */
    private suspend fun handleConfirmRequest(request: BridgeRequest) {
        val selected = runCatching {
            PresentationDocumentSelection.resolve(currentDocuments.map { it.docId }, request.payload["documents"]?.toSelection())
        }.getOrElse { return emitEvent(createErrorResponse(request, it.message.orEmpty())) }
        val disclosed = RequestTransformer.createDisclosedDocuments(currentDocuments.filter { it.docId in selected })
        getKoin().get<PresentationLoadingInteractor>().observeResponse(disclosed).collect(ConfirmRequestCollector(this, request))
    }

    private suspend fun handleCancel(request: BridgeRequest) {
        cleanupPresentation()
        emitEvent(createSuccessResponse(request, null))
        navigationService.navigate(NavigationCommand.Back)
    }

    private fun JsonElement.toSelection(): Any? = when {
        isJsonNull -> null
        isJsonArray -> asJsonArray.map { if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else it }
        else -> this
    }

    /** The wallet's keys here are software keys, which need no device authentication: the request is answered as failed. */
    internal fun handleUserAuthentication(request: BridgeRequest, authenticationData: List<String>, notifyPage: Boolean) {
        Log.w(logTag, "User authentication asked for ${authenticationData.size} document(s)")
        if (notifyPage) emitPresentationErrorOnce(request, "User authentication required")
    }

    internal fun normalizePresentationError(error: String): String = error.ifBlank { "Presentation failed" }

    internal fun emitPresentationErrorOnce(request: BridgeRequest, error: String) {
        if (answeredRequests.add(request.id)) emitEvent(createErrorResponse(request, error))
    }

    internal fun emitPresentationSuccessOnce(request: BridgeRequest) {
        if (answeredRequests.add(request.id)) emitEvent(createSuccessResponse(request, mapOf("status" to "sent")))
    }

    internal fun emitPresentationRedirectOnce(request: BridgeRequest, redirectUri: String) {
        if (answeredRequests.add(request.id)) emitEvent(createSuccessResponse(request, mapOf("status" to "sent", "redirectUri" to redirectUri)))
    }

    /** Ends the presentation (a proximity session is handed over to this screen): closes its scope and forgets its request. */
    internal fun cleanupPresentation() {
        getOrCreatePresentationScope().apply { getOrNull<WalletCorePresentationController>()?.stopPresentation() }.close()
        PresentationConfigStore.clear()
        currentDocuments = emptyList()
        answeredRequests.clear()
    }

    /** The route a proximity presentation (NFC+BLE, mdoc QR) opens once its response is sent; none for a remote one. */
    internal fun proximitySuccessRoute(): String? = when (val mode = PresentationConfigStore.config?.mode) {
        is PresentationMode.Ble -> mode.route
        is PresentationMode.Mdoc -> mode.onSuccessNavigation
        else -> null
    }

    /** Waits for the payment's final status, then shows its outcome page. */
    internal suspend fun handlePaymentFlow(paymentStatusUri: String, redirectUri: String) {
        val status = paymentPresentationInteractor.awaitPaymentStatus(paymentStatusUri)
        Log.i(logTag, "Payment status $status for $redirectUri")
        cleanupPresentation()
        navigationService.navigate(NavigationCommand.ToWeb(if (status == PAID) "payment-done/success" else "payment-done/error"))
    }

    /** The success screen's argument: its serialized config. */
    internal fun getPresentationSuccessScreenArguments(): String {
        val config = SuccessUIConfig(
            centered = true,
            headerConfig = SuccessUIConfig.HeaderConfig(SUCCESS_TITLE),
            content = listOfNotNull("Dati nosūtīti", verifierName).joinToString(": "),
            imageConfig = SuccessUIConfig.ImageConfig(SuccessUIConfig.ImageConfig.Type.LARGE_CHECK),
            buttonConfig = listOf(
                SuccessUIConfig.ButtonConfig(
                    "Labi",
                    SuccessUIConfig.ButtonConfig.Style.PRIMARY,
                    SuccessUIConfig.Navigation(SuccessUIConfig.Navigation.Type.POP),
                ),
            ),
        )
        return "${SuccessUIConfig.Parser.serializedKeyName}=${uiSerializer.toBase64(config)}"
    }

    companion object {
        const val ACTION_REQUEST_DATA = "getPresentationRequest"
        const val ACTION_CONFIRM = "confirmPresentation"
        const val ACTION_CANCEL = "cancelPresentation"
        const val ACTION_SCAN_QR = "openQrScanner"
        const val ACTION_SHOW_QR = "openPresentationQr"
        private const val PAID = "PAID"
        private const val SUCCESS_TITLE = "Verifikācija pabeigta"
    }
}
