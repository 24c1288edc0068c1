/*
 * Robolectric tests of proximity presentation and the QR scan screen, running the whole app
 * through EdimApplication, which starts Koin. setUp grants the Bluetooth permissions and turns on
 * the shadow adapter. tearDown disarms the NFC engagement service, closes Realm and stops Koin, so
 * the next test's app can start Koin again. Helpers host the scan screen in a small NavHost,
 * launch MainActivity to reach the web shell's WebView, or drive an NFC engagement from a Verifier
 * through WalletNfcEngagementService. The page's side is played by callBridge on that WebView,
 * whose replies are JSON strings.
 */
package lv.sollevel.commonfeature.features.qr_scan

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.webkit.WebView
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import eu.europa.ec.eudi.wallet.EudiWallet
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import java.net.URLEncoder
import java.time.Duration
import localdevices.NfcReader
import localdevices.Verifier
import lv.sollevel.commonfeature.features.qr_scan.component.QrCodeAnalyzer
import lv.sollevel.corelogic.service.WalletNfcEngagementService
import lv.sollevel.edim.EdimApplication
import lv.sollevel.edim.MainActivity
import lv.sollevel.storagelogic.service.RealmService
import lv.sollevel.uilogic.navigation.PresentationScreens
import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.config.WebViewConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import testsupport.TestMdocs
import testsupport.callBridge
import testsupport.passMainLooperTime
import testsupport.qrFrame

/** Proximity presentation (NFC + BLE, mdoc QR) and the QR scan screen, with the reader, verifier and camera stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EdimApplication::class)
class ProximityPresentationTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read from GlobalContext on each use, because every test's app starts a new Koin context
     * after the last one is stopped.
     */
    private val koin get() = GlobalContext.get()
    private lateinit var launched: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply {
            setEnabled(true)
            setIsMultipleAdvertisementSupported(true)
        }
    }

    @After
    fun tearDown() {
        // armed is static on the service, so it is reset here or it would carry over into the next
        // test.
        WalletNfcEngagementService.armed = false
        // Realm is closed while Koin can still give it, before stopKoin.
        koin.get<RealmService>().close()
        stopKoin()
    }

    private fun scanScreen(): QrScanViewModel {
        val viewModel = koin.get<QrScanViewModel> { parametersOf("") }
        compose.setContent {
            val navController = rememberNavController()
            NavHost(navController, startDestination = "SCAN") {
                composable("SCAN") { QrScanScreen(navController, viewModel) }
                // The request route prints its requestUriConfig argument, so a test can see which
                // URI reached it; with no argument it shows "request " alone.
                composable(PresentationScreens.PresentationRequest.screenRoute) { Text("request " + it.arguments?.getString("requestUriConfig").orEmpty()) }
            }
        }
        return viewModel
    }

    /** The app from its launcher (a phone with a screen lock), at the web shell; its page. */
    private fun appScreens(): WebView {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        launched = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        // The WebBridge single holds the WebView that WebViewModel.attach gave it.
        return koin.get<WebBridge>().webView!!
    }

    /** A reader taps the wallet, armed from the presentation QR screen that the page opens; its request opens the web request page. */
    private fun engageOverNfc(): Verifier {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        appScreens().callBridge("0", "openPresentationQr")
        compose.onNodeWithText("Uzrādīt ar NFC").performClick()
        compose.onNodeWithText("Sākt drošu pārbaudi").performClick()
        compose.waitForIdle()

        // The HCE service is built directly; the NfcReader sends its APDUs through
        // processCommandApdu, and the verifier engages with the handover select message that comes
        // back.
        val service = Robolectric.buildService(WalletNfcEngagementService::class.java).create().get()
        // The verifier asks for family_name from the mDL name space.
        val verifier = Verifier(MDL, mapOf(MDL to listOf("family_name")))
        verifier.engageNfc(NfcReader { service.processCommandApdu(it, null) }.readHandoverSelect())
        compose.waitForIdle()
        return verifier
    }

    @Test
    fun aReaderTappingAnArmedWalletGetsTheEngagementAndItsRequestIsAnsweredThroughThePresentationBridgeThenTheSuccessRouteOpensInPlaceOfTheRequestPage() {
        val documents = koin.get<EudiWallet>().documentManager as DocumentManagerImpl
        // An mDL is stored, issued for its own device key, so that the request can be answered
        // with it.
        val licence = documents.createDocument(MsoMdocFormat(MDL), "mDL").let {
            documents.storeIssuedDocument(it, TestMdocs.issuerSigned(MDL, MDL, it.keyInfo.publicKey))
        }
        val verifier = engageOverNfc()

        val page = koin.get<WebBridge>().webView!!
        val request = page.callBridge("1", "getPresentationRequest")
        // The request JSON must name the stored licence's id and the requested element.
        assertTrue(request, "\"docId\":\"${licence.id}\"" in request && "family_name" in request)
        assertTrue(page.callBridge("2", "confirmPresentation").contains("\"success\":true"))
        val received = verifier.receiveResponse(1_000)
        val element = received["documents"][0]["issuerSigned"]["nameSpaces"][MDL][0]
        // Each element comes as tagged bytes. Untag gives the encoded item, and ISO-8859-1 maps
        // every byte to one character, so the ASCII name family_name is found inside the binary
        // CBOR.
        assertTrue(String(element.Untag().GetByteString(), Charsets.ISO_8859_1).contains("family_name"))
        // The presentation's success route: the web shell at its start page.
        val startUrl = koin.get<WebViewConfig>().startUrl
        // The success route opens asynchronously, so the loop passes main-looper time for up to
        // ten seconds of wall clock until the start URL has loaded.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(koin.get<WebBridge>().webView).lastLoadedUrl != startUrl && System.currentTimeMillis() < deadline) {
            passMainLooperTime()
            compose.waitForIdle()
        }
        assertEquals(startUrl, shadowOf(koin.get<WebBridge>().webView).lastLoadedUrl)
        // The web shell it returned to is the one the presentation began on: Back leaves the app, no request page beneath it.
        launched.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals(startUrl, shadowOf(koin.get<WebBridge>().webView).lastLoadedUrl)
        launched.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun aRequestReplacesThePresentationQrScreenSoCancellingItReturnsToTheWebShell() {
        engageOverNfc()

        koin.get<WebBridge>().webView!!.callBridge("1", "cancelPresentation")
        compose.waitForIdle()

        // Both texts of the presentation QR screen are gone, so the request replaced that screen
        // rather than sitting above it.
        compose.onNodeWithText("Uzrādīt ar NFC").assertDoesNotExist()
        compose.onNodeWithText("Sākt drošu pārbaudi").assertDoesNotExist()
        assertEquals(koin.get<WebViewConfig>().startUrl, shadowOf(koin.get<WebBridge>().webView).lastLoadedUrl)
    }

    @Test
    fun aScannedMdocCodeConnectsToItsReaderAndABadOneIsRefused() {
        val viewModel = scanScreen()
        // A malformed mdoc code: after the Bluetooth button is pressed, the screen shows the
        // invalid-code message.
        compose.runOnIdle { viewModel.onQrScanned("mdoc:oQBjMS4w") }
        compose.onNodeWithText("Sakt Bluetooth savienojumu").performClick()
        compose.onNodeWithText("Nederīgs vai neatbalstīts mdoc QR kods.").assertExists()

        val verifier = Verifier(MDL, mapOf(MDL to listOf("family_name")))
        compose.runOnIdle { viewModel.onQrScanned(verifier.readerEngagementUri()) }
        compose.onNodeWithText("Sakt Bluetooth savienojumu").performClick()
        // The request route opened with an empty argument, as an mdoc engagement carries no
        // request URI.
        compose.onNodeWithText("request ").assertExists()
    }

    @Test
    fun aScannedOpenId4VpCodeOpensThePresentationRequestWithItsUri() {
        val viewModel = scanScreen()
        // The route argument carries the scanned URI unchanged, still percent-encoded.
        compose.runOnIdle { viewModel.onQrScanned("openid4vp://?request_uri=https%3A%2F%2Fverifier.example%2Fr") }
        compose.onNodeWithText("request openid4vp://?request_uri=https%3A%2F%2Fverifier.example%2Fr").assertExists()
    }

    @Test
    fun thePageOpensTheScannerAndAnOfferCodeSeenByTheCameraOpensTheOfferPage() {
        // ML Kit is initialised before the analyzer reads any frame.
        MlKitContext.initializeIfNeeded(app)
        assertTrue(appScreens().callBridge("1", "openQrScanner").contains("\"success\":true"))
        compose.onNodeWithText("Notēmē kameru uz QR kodu.").assertExists()

        val offer = "openid-credential-offer://?credential_offer_uri=https%3A%2F%2Fissuer.example%2Foffer%2F1"
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val viewModel = koin.get<QrScanViewModel> { parametersOf("") }
        // After a code the app cannot use the scanner reads the next one.
        QrCodeAnalyzer(1f, { true }, {}, viewModel::onQrScanned).use {
            it.analyze(qrFrame("https://example.org/"))
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            it.analyze(qrFrame(offer))
        }
        compose.waitForIdle()

        val url = shadowOf(koin.get<WebBridge>().webView).lastLoadedUrl
        // The offer is encoded once more with URLEncoder: "://" becomes "%3A%2F%2F", and the "%3A"
        // already in it becomes "%253A".
        assertTrue(url, url.endsWith("/document-offer?offerUri=" + URLEncoder.encode(offer, "UTF-8")))
    }

    private companion object {
        const val MDL = "org.iso.18013.5.1.mDL"
    }
}
