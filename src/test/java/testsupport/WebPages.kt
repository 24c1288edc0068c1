package testsupport

import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import lv.sollevel.webbridge.WebBridge
import org.robolectric.Shadows.shadowOf

/** Posts a request to the app's bridges as the web front end in this WebView does (Robolectric runs no page) and waits for its answer. */
fun WebView.callBridge(id: String, action: String, payload: String = "{}"): String {
    (shadowOf(this).getJavascriptInterface("NativeBridge") as WebBridge).postMessage("""{"id":"$id","action":"$action","payload":$payload}""")
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(this).lastEvaluatedJavascript?.takeIf { "\"id\":\"$id\"" in it }?.let { return it }
        passMainLooperTime()
    }
    error("no answer to $action")
}

/** Lets 20 ms pass on the main looper (its clock too, for the app's delays there) and outside it. */
fun passMainLooperTime() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    Thread.sleep(20)
}
