package lv.sollevel.webbridge.core

import android.webkit.WebView
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.WebBridge

/**
 * A feature's native side of the web front end. BridgeRegistry hands it the requests whose action
 * is in [actions]; it answers each with [emitEvent] of a response made by [createSuccessResponse]
 * or [createErrorResponse], and moves between screens through [navigationService].
 */
abstract class BaseBridge(val navigationService: WebNavigationService) {

    abstract val actions: Set<String>

    abstract suspend fun handle(request: BridgeRequest)

    private var webBridge: WebBridge? = null

    /** The WebView the page runs in, null while no web screen shows it. */
    val webView: WebView?
        get() = webBridge?.webView

    fun createSuccessResponse(request: BridgeRequest, data: Any?): BridgeResponse =
        BridgeResponse(id = request.id, success = true, data = data)

    fun createErrorResponse(request: BridgeRequest, error: String): BridgeResponse =
        BridgeResponse(id = request.id, success = false, error = error)

    /** Sends [response] into the page; it is dropped while no page is attached. Any thread. */
    fun emitEvent(response: BridgeResponse) {
        webBridge?.send(response)
    }

    internal fun attach(webBridge: WebBridge) {
        this.webBridge = webBridge
    }
}
