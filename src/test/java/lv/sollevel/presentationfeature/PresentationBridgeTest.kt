/*
 * Robolectric tests run with EdimApplication as the application and take Koin from GlobalContext
 * instead of starting it themselves. Building the test instance starts a LocalBackend, collects
 * navigation commands and stores two PID mdocs. openRequest creates a verifier request, opens
 * MainActivity with its deep link and reads the request through the bridge of the WebView the app
 * created. call sends bridge messages through callBridge. tearDown closes Realm, cancels the
 * collecting scope, stops Koin and closes the backend.
 */
package lv.sollevel.presentationfeature

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.wallet.EudiWallet
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import localbackend.LocalBackend
import lv.sollevel.edim.EdimApplication
import lv.sollevel.edim.MainActivity
import lv.sollevel.storagelogic.service.RealmService
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.WebBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.TestMdocs
import testsupport.assumeRealmLoads
import testsupport.callBridge
import testsupport.passMainLooperTime

/** A verifier's request as the web front end goes through it: the app's deep link, NavHost, Koin and bridges, the local verifier. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EdimApplication::class)
class PresentationBridgeTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = LocalBackend().start()
    /**
     * GlobalContext.get throws unless Koin is already running, here because the application
     * started it.
     */
    private val koin = GlobalContext.get()
    /**
     * This scope runs the navigation collector and is cancelled in tearDown.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val navigation = mutableListOf<NavigationCommand>()
    /**
     * page is assigned by openRequest and reassigned after navigation, because the app can hand
     * the bridge a different WebView.
     */
    private lateinit var page: WebView

    /** Two PIDs: the default family name, then OZOLS. */
    private val pids: List<String>

    init {
        val navigationService = koin.get<WebNavigationService>()
        // The Unconfined collector appends each command on the thread that emits it, so
        // awaitNavigation sees it without dispatching.
        scope.launch(Dispatchers.Unconfined) { navigationService.navigation.collect { navigation += it } }
        val documents = koin.get<EudiWallet>().documentManager as DocumentManagerImpl
        // Each PID gets the family name from this list and age_over_18 set to true. The ids are
        // kept in the same order, so pids[0] is ERIKSSON and pids[1] is OZOLS.
        pids = listOf("ERIKSSON", "OZOLS").map { familyName ->
            val elements = listOf("family_name" to CBORObject.FromObject(familyName), "age_over_18" to CBORObject.True)
            documents.createDocument(MsoMdocFormat(PID), "PID").let { unsigned ->
                documents.storeIssuedDocument(unsigned, TestMdocs.issuerSigned(PID, PID, unsigned.keyInfo.publicKey, elements)).id
            }
        }
    }

    @After
    fun tearDown() {
        // Realm is closed while Koin can still resolve RealmService, so this runs before stopKoin.
        koin.get<RealmService>().close()
        scope.cancel()
        stopKoin()
        backend.close()
    }

    private fun call(id: String, action: String, payload: String = "{}") = page.callBridge(id, action, payload)

    /**
     * awaitNavigation advances main-looper time until count commands have arrived or ten seconds
     * pass. It returns silently on timeout, leaving the caller's assertions to fail.
     */
    private fun awaitNavigation(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (navigation.size < count && System.currentTimeMillis() < deadline) passMainLooperTime()
    }

    /** The event types and authorities in the document's history, as the page gets them. */
    private fun history(documentId: String) = Regex("\"authority\":\"([^\"]+)\",\"eventType\":\"(\\w+)\"")
        .findAll(call("h$documentId", "getTransactions", """{"documentId":"$documentId"}""")).map { it.groupValues[2] to it.groupValues[1] }.toList()

    private fun openRequest(payment: Boolean): String {
        // The verifier asks for family_name and age_over_18 from the PID namespace. payment makes
        // the backend answer with a payment redirect.
        val uri = backend.verifier.newPresentation(PID, listOf(PID to "family_name", PID to "age_over_18"), payment)
        // The verifier's link opens the app (on a phone with a screen lock) at the web front end's request page.
        shadowOf(ApplicationProvider.getApplicationContext<EdimApplication>().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup()
        compose.waitForIdle()
        // After setup, the bridge holds the WebView that MainActivity created, and the test calls
        // the bridge through it.
        page = koin.get<WebBridge>().webView!!
        assertTrue(shadowOf(page).lastLoadedUrl.endsWith("/presentation-request"))
        return call("1", "getPresentationRequest")
    }

    @Test
    fun aRequestForTwoPidClaimsOffersBothPidsAndConfirmingSendsTheChosenOneToTheVerifierThenTheSuccessScreenAndItsHistory() {
        val request = openRequest(payment = false)
        // The request carries a title label, the first PID's family name ERIKSSON and the
        // age_over_18 element.
        assertTrue(request, "\"title\":\"Uzvārds\"" in request && "\"value\":\"ERIKSSON\"" in request && "age_over_18" in request)
        // Both stored PIDs are offered, and the set comparison ignores their order.
        assertEquals(pids.toSet(), Regex("\"docId\":\"([^\"]+)\"").findAll(request).map { it.groupValues[1] }.toSet())

        // The second PID, OZOLS, is the one chosen.
        val answer = call("2", "confirmPresentation", """{"documents":["${pids[1]}"]}""")

        assertTrue(answer, "\"success\":true" in answer && "verifier/done/" in answer)
        val transaction = backend.verifier.transactions.values.single()
        // The verifier received OZOLS, and age_over_18 as the string "true".
        assertEquals(mapOf("family_name" to "OZOLS", "age_over_18" to "true"), transaction.disclosed)
        awaitNavigation(2)
        // The first command opens the native success route, and the last one leaves for the
        // verifier's done page on the backend's port.
        assertTrue(navigation.toString(), (navigation.first() as NavigationCommand.ToNative).route.startsWith("SUCCESS?successConfig="))
        assertEquals(NavigationCommand.ToExternal("http://localhost:${java.net.URI(backend.url).port}/verifier/done/${transaction.id}"), navigation.last())
        // The success screen's button returns to the request page, which does not take the answered request again.
        compose.onNodeWithText("Labi").performClick()
        compose.waitForIdle()
        page = koin.get<WebBridge>().webView!!
        // The answered request is not served again, and the page gets the no-request message
        // instead.
        assertTrue(call("3", "getPresentationRequest").contains("No presentation request"))
        assumeRealmLoads()
        // Only the presented PID has a history entry, attributed to the verifier's x509_san_dns
        // authority; the other PID has none.
        assertEquals(listOf("DOCUMENT_PRESENTED" to VERIFIER), history(pids[1]))
        assertEquals(emptyList<Pair<String, String>>(), history(pids[0]))
    }

    @Test
    fun aPageReloadedAfterAPresentationGetsAnswersToTheSameRequestIds() {
        openRequest(payment = false)
        call("2", "confirmPresentation", """{"documents":["${pids[0]}"]}""")
        awaitNavigation(2)

        // A new verifier request and a fresh page reuse request id 2, and the reply must still be
        // a success rather than a stale answer.
        openRequest(payment = false)
        val answer = call("2", "confirmPresentation", """{"documents":["${pids[0]}"]}""")

        assertTrue(answer, "\"success\":true" in answer)
    }

    @Test
    fun aFreshRequestAfterOneTheVerifierRejectedGetsItsAnswer() {
        openRequest(payment = false)
        // The verifier takes no second answer to a transaction.
        backend.verifier.transactions.values.single().disclosed = emptyMap()
        // The reply carries the verifier's rejection text.
        assertTrue(call("2", "confirmPresentation", """{"documents":["${pids[0]}"]}""").contains("Verifier rejected the response"))

        // A new request after the rejection is answered normally.
        openRequest(payment = false)
        val answer = call("2", "confirmPresentation", """{"documents":["${pids[0]}"]}""")

        assertTrue(answer, "\"success\":true" in answer)
    }

    @Test
    fun aPaymentRedirectShowsThePaymentLoadingPageAndFollowsThePaymentStatus() {
        openRequest(payment = true)

        val answer = call("2", "confirmPresentation", """{"documents":["${pids[0]}"]}""")

        assertTrue(answer, "payments/complete/" in answer)
        awaitNavigation(2)
        // Exactly two commands are expected: the payment loading page first, then the success
        // page.
        assertEquals(listOf(NavigationCommand.ToWeb("payment-done/loading"), NavigationCommand.ToWeb("payment-done/success")), navigation)
        assumeRealmLoads()
        // The presented PID's history records a payment event rather than a presentation.
        assertEquals(listOf("DOCUMENT_PAYMENT" to VERIFIER), history(pids[0]))
    }

    @Test
    fun aSelectionNamingAnUnknownDocumentIsRejected() {
        openRequest(payment = false)

        val answer = call("2", "confirmPresentation", """{"documents":["not-a-document"]}""")

        assertTrue(answer, "\"success\":false" in answer && "Unknown or duplicate document" in answer)
        // A null disclosed field means nothing reached the verifier for this transaction.
        assertTrue(backend.verifier.transactions.values.single().disclosed == null)
    }

    private companion object {
        /**
         * The PID document type is used as both the docType and the namespace of the stored mdocs.
         */
        const val PID = "eu.europa.ec.eudi.pid.1"
        /**
         * This is the client authority expected in history entries after presenting to the local
         * verifier.
         */
        const val VERIFIER = "x509_san_dns:localhost"
    }
}
