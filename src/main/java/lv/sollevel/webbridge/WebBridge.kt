package lv.sollevel.webbridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.core.BridgeRequest
import lv.sollevel.webbridge.core.BridgeResponse
import lv.sollevel.webbridge.registry.BridgeRegistry

/**
 * The page's way into the app: the JavaScript interface that takes the page's requests to the
 * bridges of a BridgeRegistry, and the way their answers go back into the page.
 */
class WebBridge(private val config: WebViewConfig) {

    private val gson = GsonBuilder().serializeNulls().create()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var registry: BridgeRegistry? = null
    private var scope: CoroutineScope? = null

    var webView: WebView? = null
        private set

    /** Adds this bridge to [webView]'s page; its requests then run in [scope]. */
    fun attach(webView: WebView, registry: BridgeRegistry, scope: CoroutineScope) {
        this.webView = webView
        this.registry = registry
        this.scope = scope
        registry.attach(this)
        webView.addJavascriptInterface(this, config.jsInterfaceName)
    }

    fun detach(webView: WebView) {
        if (this.webView !== webView) return
        webView.removeJavascriptInterface(config.jsInterfaceName)
        this.webView = null
        registry = null
        scope = null
    }

    /** Called by the page (on WebView's JavaScript thread) with `{"id","action","payload"}` as JSON. */
    @JavascriptInterface
    fun postMessage(message: String) {
        val request = runCatching {
            val json = JsonParser.parseString(message).asJsonObject
            BridgeRequest(
                id = json.get("id").asString,
                action = json.get("action").asString,
                payload = json.getAsJsonObject("payload") ?: JsonObject()
            )
        }.getOrElse {
            Log.w(TAG, "Unreadable request from the page: $message", it)
            return
        }
        val registry = registry ?: return
        scope?.launch {
            if (!registry.route(request)) {
                send(BridgeResponse(id = request.id, success = false, error = "Unknown action: ${request.action}"))
            }
        }
    }

    /** Evaluates [response] in the page through the callback WebViewConfig names. Any thread. */
    fun send(response: BridgeResponse) {
        val view = webView ?: return
        val script = "${config.jsCallback}(${gson.toJson(response)});"
        mainHandler.post { view.evaluateJavascript(script, null) }
    }

    private companion object {
        const val TAG = "WebBridge"
    }
}
