/*
 * Tests the web bridge in both directions. A message the page posts to the NativeBridge JavaScript
 * interface goes, by its action, to the bridge that declares that action. The response is
 * evaluated in the WebView as a window.onNativeMessage call, and an unknown action gets an error
 * response instead. carryOut turns navigation commands into NavHost moves or page loads. Koin is
 * global, so tearDown stops it between tests.
 */
package lv.sollevel.webbridge

import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.MainScope
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.core.BaseBridge
import lv.sollevel.webbridge.core.BridgeRequest
import lv.sollevel.webbridge.di.WebBridgeModule
import lv.sollevel.webbridge.registry.BridgeProvider
import lv.sollevel.webfeature.ui.carryOut
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.ksp.generated.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * Answers countDocuments with the size of the payload's "of" array; for ["pid","mdl"] that is
     * 2.
     */
    private class CountingBridge : BaseBridge(WebNavigationService()) {
        override val actions = setOf("countDocuments")
        override suspend fun handle(request: BridgeRequest) =
            emitEvent(createSuccessResponse(request, mapOf("count" to request.payload["of"].asJsonArray.size())))
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun pageRequestReachesTheBridgeOfItsActionAndTheAnswerIsEvaluatedInThePage() {
        val koin = startKoin {
            // The BridgeProvider here lists CountingBridge alone, so countDocuments is the only
            // action the WebBridge can route.
            modules(
                WebBridgeModule().module,
                module { single<BridgeProvider> { object : BridgeProvider { override val bridges = listOf(CountingBridge()) } } }
            )
        }.koin
        val webView = WebView(ApplicationProvider.getApplicationContext())
        koin.get<WebBridge>().attach(webView, koin.get(), MainScope())
        // attach registers the WebBridge on the WebView under "NativeBridge", and the test calls
        // it the way the page would.
        val page = shadowOf(webView).getJavascriptInterface("NativeBridge") as WebBridge

        page.postMessage("""{"id":"7","action":"countDocuments","payload":{"of":["pid","mdl"]}}""")
        // Idling the main looper runs the work queued there, so the evaluated JavaScript can be
        // read next.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            """window.onNativeMessage({"id":"7","success":true,"data":{"count":2},"error":null});""",
            shadowOf(webView).lastEvaluatedJavascript
        )

        // This message carries no payload; it fails on its unknown action, and the error text
        // names that action.
        page.postMessage("""{"id":"8","action":"deleteEverything"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            """window.onNativeMessage({"id":"8","success":false,"data":null,"error":"Unknown action: deleteEverything"});""",
            shadowOf(webView).lastEvaluatedJavascript
        )
    }

    @Test
    fun navigationCommandsMoveTheNavHostAndThePage() {
        lateinit var navController: NavHostController
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "DASHBOARD") {
                composable("DASHBOARD") {}
                composable("SUCCESS") {}
            }
        }
        val webView = WebView(ApplicationProvider.getApplicationContext())
        val config = WebViewConfig(startUrl = "http://localhost:8080/app/")

        // NavController has to be driven on the main thread, so the commands run through
        // runOnUiThread.
        compose.runOnUiThread {
            carryOut(NavigationCommand.ToNative("SUCCESS"), navController, webView, config)
            carryOut(NavigationCommand.ToWeb("signature-select"), navController, webView, config)
        }
        assertEquals("SUCCESS", navController.currentDestination?.route)
        assertEquals("http://localhost:8080/app/signature-select", shadowOf(webView).lastLoadedUrl)

        // Back pops the NavHost from SUCCESS to the DASHBOARD start destination.
        compose.runOnUiThread { carryOut(NavigationCommand.Back, navController, webView, config) }
        assertEquals("DASHBOARD", navController.currentDestination?.route)
    }
}
