package lv.sollevel.issuancefeature

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import localbackend.LocalBackend
import lv.sollevel.analyticslogic.di.LogicAnalyticsModule
import lv.sollevel.businesslogic.controller.PrefsController
import lv.sollevel.businesslogic.di.BusinessModule
import lv.sollevel.commonfeature.features.issuance.IdentitySelectionRepository
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.issuancefeature.ui.IssuanceBridge
import lv.sollevel.issuancefeature.ui.document.add.AddDocumentInteractor
import lv.sollevel.issuancefeature.ui.document.offer.DocumentOfferInteractor
import lv.sollevel.networklogic.di.BACKEND_URL_PROPERTY
import lv.sollevel.networklogic.di.NetworkModule
import lv.sollevel.resourceslogic.di.ResourcesModule
import lv.sollevel.signfeature.di.SignModule
import lv.sollevel.signfeature.ui.EParakstAuthDoneActivity
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.registry.BridgeProvider
import lv.sollevel.webbridge.registry.BridgeRegistry
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.ksp.generated.getModule
import org.koin.ksp.generated.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IssuanceBridgeTest {

    private lateinit var backend: LocalBackend
    private lateinit var koin: Koin
    private val navigation = WebNavigationService()
    private val commands = CopyOnWriteArrayList<NavigationCommand>()
    private val answers = CopyOnWriteArrayList<JsonObject>()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /** The page: its WebView records what the app evaluates in it. */
    private val webView = object : WebView(activity) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            answers += JsonParser.parseString(script.substringAfter('(').substringBeforeLast(')')).asJsonObject
        }
    }
    private val page = WebBridge(WebViewConfig())

    @Before
    fun setUp() {
        backend = LocalBackend().start()
        System.setProperty(BACKEND_URL_PROPERTY, backend.url)
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(BusinessModule().module, LogicAnalyticsModule().module, NetworkModule().module, ResourcesModule().getModule(), SignModule().module)
        }.koin
        CoroutineScope(Dispatchers.Unconfined).launch { navigation.navigation.collect { commands += it } }
    }

    @After
    fun tearDown() {
        stopKoin()
        System.clearProperty(BACKEND_URL_PROPERTY)
        backend.close()
    }

    private fun attach(controller: WalletCoreDocumentsController) {
        val bridge = IssuanceBridge(navigation, AddDocumentInteractor(controller, koin.get()), DocumentOfferInteractor(controller), koin.get(), koin.get())
        page.attach(webView, BridgeRegistry(listOf(object : BridgeProvider { override val bridges = listOf(bridge) })), CoroutineScope(Dispatchers.IO))
    }

    private fun <T : Any> await(value: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    private fun ask(id: String, action: String, payload: String = "{}"): JsonObject {
        page.postMessage("""{"id":"$id","action":"$action","payload":$payload}""")
        return await { answers.firstOrNull { it["id"].asString == id } }
    }

    @Test
    fun eParakstsSignInThenSignsAPickedFileAndDownloadsTheContainer() {
        backend.sessions["session-token"] = "ANNA ERIKSSON"
        koin.get<PrefsController>().setString("session_token", "session-token")
        attach(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WalletCoreDocumentsController::class.java)) { _, _, _ -> error("unused") } as WalletCoreDocumentsController)

        // Without a sign-in the page goes to the sign-in service, which returns to the app.
        page.postMessage("""{"id":"1","action":"getEParakstIdentities","payload":{}}""")
        val signIn = await { shadowOf(webView).lastLoadedUrl }
        val back = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(signIn).build()).execute().use { it.header("Location")!! }
        Robolectric.buildActivity(EParakstAuthDoneActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(back))).setup()
        val identities = await { answers.firstOrNull { it["id"].asString == "1" } }

        assertTrue(identities["success"].asBoolean)
        assertEquals(NavigationCommand.ToWeb("signature-select"), commands.last())
        val sid = IdentitySelectionRepository.getSelectionOptions()!!.eSign!!.single().Sid

        // Signing: the user picks the file in the system picker.
        val picked = Uri.parse("content://documents/contract.pdf")
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream("%PDF-1.4 contract".toByteArray()))
        page.postMessage("""{"id":"2","action":"signDocument","payload":{"sid":"$sid","type":"sign"}}""")
        val picker = await { shadowOf(activity).nextStartedActivityForResult }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        val signed = await { answers.firstOrNull { it["id"].asString == "2" } }
        val requestId = signed["data"].asJsonObject["requestId"].asString
        val downloaded = ask("3", "downloadSignedDocument", """{"requestId":"$requestId"}""")

        ZipFile(File(downloaded["data"].asJsonObject["path"].asString)).use { container ->
            assertEquals("%PDF-1.4 contract", container.getInputStream(container.getEntry("contract.pdf")).reader().readText())
        }
        assertTrue(ask("4", "closeSigningSession", """{"requestId":"$requestId","type":"sign"}""")["success"].asBoolean)
    }
}
