package lv.sollevel.webbridge.config

/**
 * Where the web front end (a separate program) is loaded from, and the names under which the page
 * and the app meet: the page calls `window.<jsInterfaceName>.postMessage(json)` and the app answers
 * by calling `<jsCallback>(json)`.
 */
data class WebViewConfig(
    val startUrl: String = System.getProperty(WEB_URL_PROPERTY) ?: DEFAULT_START_URL,
    val jsInterfaceName: String = "NativeBridge",
    val jsCallback: String = "window.onNativeMessage"
) {
    /** The front end's page at [path], e.g. "dashboard". */
    fun urlFor(path: String): String = startUrl.trimEnd('/') + "/" + path.trimStart('/')

    companion object {
        /** The setting that points the app at another front end, such as a local build of it. */
        const val WEB_URL_PROPERTY = "lv.sollevel.webUrl"
        const val DEFAULT_START_URL = "https://web.proxy.wallet.example/"
    }
}
