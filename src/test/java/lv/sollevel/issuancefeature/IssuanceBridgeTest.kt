/*
 * Robolectric tests drive the app's web bridge the way the page does. A WebBridge is attached to a
 * WebView whose evaluateJavascript is overridden, so every reply the app sends is parsed into the
 * answers list. setUp starts a LocalBackend, points the network layer at it through a system
 * property, starts Koin with appModules and collects navigation commands. tearDown undoes these
 * steps in reverse order. ask posts a JSON message with an id, an action and a payload, then polls
 * with await until a reply carrying the same id arrives, idling the main looper between tries.
 */
package lv.sollevel.issuancefeature

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import eu.europa.ec.eudi.wallet.EudiWallet
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import localbackend.LocalBackend
import lv.sollevel.commonfeature.config.PresentationMode
import lv.sollevel.commonfeature.config.RequestUriConfig
import lv.sollevel.commonfeature.features.PresentationConfigStore
import lv.sollevel.commonfeature.features.issuance.IdentitySelectionRepository
import lv.sollevel.edim.appModules
import lv.sollevel.networklogic.di.BACKEND_URL_PROPERTY
import lv.sollevel.signfeature.ui.EParakstAuthDoneActivity
import lv.sollevel.storagelogic.service.RealmService
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.registry.BridgeRegistry
import lv.taltavex.passportprobe.PassportPhotoIdActivity
import net.sf.scuba.data.Gender
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import passportchip.PassportChip
import testsupport.ChipIsoDep
import testsupport.TestMdocs
import testsupport.assumeRealmLoads
import testsupport.readChip
import testsupport.views

@RunWith(RobolectricTestRunner::class)
class IssuanceBridgeTest {

    private lateinit var backend: LocalBackend
    private lateinit var koin: Koin
    /**
     * This is a thread-safe list, because navigation commands are appended from a coroutine while
     * the test thread reads them.
     */
    private val commands = CopyOnWriteArrayList<NavigationCommand>()
    /**
     * Replies can be evaluated from the bridge's IO scope while await reads this list on the test
     * thread, so a copy-on-write list is used.
     */
    private val answers = CopyOnWriteArrayList<JsonObject>()
    /**
     * The activity is built and set up when the test instance is created. It serves as the
     * WebView's context and as the place where started pickers and activities are observed through
     * its shadow.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /** The page: its WebView records what the app evaluates in it. */
    private val webView = object : WebView(activity) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            // The JSON object is taken as the text between the script's first '(' and its last
            // ')'. For example, cb({"id":"1","success":true}) yields {"id":"1","success":true}.
            // The result callback is never invoked.
            answers += JsonParser.parseString(script.substringAfter('(').substringBeforeLast(')')).asJsonObject
        }
    }
    /**
     * The bridge uses a default WebViewConfig and is attached to the recording WebView in setUp.
     */
    private val page = WebBridge(WebViewConfig())

    @Before
    fun setUp() {
        backend = LocalBackend().start()
        // The URL is set before Koin starts, so any definition that reads BACKEND_URL_PROPERTY
        // while being created points at the local backend.
        System.setProperty(BACKEND_URL_PROPERTY, backend.url)
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(appModules())
        }.koin
        // With Dispatchers.Unconfined, collection starts at once on the calling thread, so
        // commands emitted by later bridge calls are not missed.
        CoroutineScope(Dispatchers.Unconfined).launch { koin.get<WebNavigationService>().navigation.collect { commands += it } }
        // The app's bridges, as its web feature module builds them.
        page.attach(webView, koin.get<BridgeRegistry>(), CoroutineScope(Dispatchers.IO))
    }

    @After
    fun tearDown() {
        // getOrNull gives null instead of throwing when no RealmService resolves, so teardown
        // still goes on to stop Koin and the backend.
        koin.getOrNull<RealmService>()?.close()
        stopKoin()
        // The property is cleared so that later test classes do not inherit this backend's URL.
        System.clearProperty(BACKEND_URL_PROPERTY)
        backend.close()
    }

    /**
     * await makes up to 1000 tries, 10 ms apart, which is roughly ten seconds of sleeping. It
     * returns the first non-null value and otherwise throws IllegalStateException("timed out").
     */
    private fun <T : Any> await(value: () -> T?): T {
        repeat(1000) {
            // Idling the main looper runs any work the bridge posted to the main thread before the
            // value is checked.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /**
     * The first reply with a matching id is returned, so ids must be unique within a test. The
     * payload is inserted raw and must already be valid JSON.
     */
    private fun ask(id: String, action: String, payload: String = "{}"): JsonObject {
        page.postMessage("""{"id":"$id","action":"$action","payload":$payload}""")
        return await { answers.firstOrNull { it["id"].asString == id } }
    }

    @Test
    fun documentOptionsAreTheIssuersConfigurationsMarkingTheOneTheWalletHoldsAndAnIdItDoesNotOfferFails() {
        // The cast to DocumentManagerImpl gives access to createDocument and storeIssuedDocument,
        // which are used to place a PID in the wallet directly.
        val documents = koin.get<EudiWallet>().documentManager as DocumentManagerImpl
        // A PID mdoc is created unsigned, then stored as issued with issuer data signed over the
        // new document's own public key.
        documents.createDocument(MsoMdocFormat("eu.europa.ec.eudi.pid.1"), "PID").let { unsigned ->
            documents.storeIssuedDocument(unsigned, TestMdocs.issuerSigned("eu.europa.ec.eudi.pid.1", "eu.europa.ec.eudi.pid.1", unsigned.keyInfo.publicKey))
        }

        val options = ask("1", "getDocumentOptions")["data"].asJsonObject["options"].asJsonArray.map { it.asJsonObject }

        // The exists flag is compared as the string "true". Only the eu.europa.ec.eudi.pid_mdoc
        // configuration should carry it for the stored PID.
        assertEquals("true", options.single { it["type"].asString == "eu.europa.ec.eudi.pid_mdoc" }["exists"].asString)
        // The issuer must offer more than one configuration, and exactly one of them must be
        // marked as held.
        assertTrue(options.size > 1 && options.filter { it["exists"].asString == "true" }.size == 1)
        // A configId the issuer does not offer fails with success false rather than an error
        // thrown in the test.
        assertFalse(ask("2", "issueDocument", """{"configId":"no.such.config"}""")["success"].asBoolean)
    }

    @Test
    fun anOfferResolvesToItsIssuerAndCodeLengthAndIssuesOnlyWithItsTransactionCodeThenTheDocumentIsListedBookmarkedAndDeleted() {
        assumeRealmLoads()
        // The offer requires the transaction code 4711, so the expected txCodeLength is 4.
        val offer = backend.offer(mapOf("family_name" to "BĒRZIŅŠ"), "eu.europa.ec.eudi.pid_mdoc", txCode = "4711")

        val resolved = ask("1", "resolveOffer", """{"offerUri":"$offer"}""")["data"].asJsonObject
        // The wrong code is tried before the right one, so the later issuance also shows that a
        // rejected code leaves the offer usable.
        val wrongCode = ask("2", "issueOffer", """{"offerUri":"$offer","txCode":"1234"}""")
        val issued = ask("3", "issueOffer", """{"offerUri":"$offer","txCode":"4711"}""")

        assertEquals("issuer.proxy.wallet.example", resolved["issuerName"].asString)
        assertEquals(4, resolved["txCodeLength"].asInt)
        assertFalse(wrongCode["success"].asBoolean)
        val documentId = issued["data"].asJsonObject["documentIds"].asJsonArray.single().asString
        val id = """{"documentId":"$documentId"}"""
        // The history holds only DOCUMENT_ISSUED, so the failed attempt with the wrong code left
        // no event.
        val history = ask("4", "getTransactions", id)["data"].asJsonArray
        assertEquals(listOf("DOCUMENT_ISSUED"), history.map { it.asJsonObject["eventType"].asString })

        // The documents bridge: the list, a bookmark in the details, deletion.
        assertEquals(documentId, ask("5", "getDocuments")["data"].asJsonArray.single().asJsonObject["meta"].asJsonObject["id"].asString)
        // The setBookmark reply is not checked. Its effect is read back through isFavorite in the
        // details.
        ask("6", "setBookmark", """{"documentId":"$documentId","bookmarked":true}""")
        assertTrue(ask("7", "getDocumentDetails", id)["data"].asJsonObject["meta"].asJsonObject["isFavorite"].asBoolean)
        assertTrue(ask("8", "deleteDocument", id)["success"].asBoolean)
        // After deletion the documents bridge lists zero documents.
        assertEquals(0, ask("9", "getDocuments")["data"].asJsonArray.size())
    }

    @Test
    fun anSdJwtPidIssuedFromAnOfferDisclosesOnlyTheTwoClaimsAVerifierAsksFor() {
        assumeRealmLoads()
        val holder = mapOf("family_name" to "BĒRZIŅŠ", "given_name" to "JĀNIS", "birth_date" to "1990-05-01")
        val offer = backend.offer(holder, "eu.europa.ec.eudi.pid_jwt_vc")
        assertTrue(ask("1", "issueOffer", """{"offerUri":"$offer"}""")["success"].asBoolean)

        // The verifier asks for only family_name and given_name of the SD-JWT PID, while the
        // holder also has birth_date.
        val uri = backend.verifier.newSdJwtPresentation("urn:eu.europa.ec.eudi:pid:1", listOf("family_name", "given_name"))
        // getPresentationRequest reads the request from PresentationConfigStore, so the verifier
        // URI is placed there first.
        PresentationConfigStore.setConfig(RequestUriConfig(PresentationMode.OpenId4Vp(uri)))
        val request = ask("2", "getPresentationRequest")["data"].toString()
        // The two names must appear as values, and "1990" from birth_date must not appear anywhere
        // in the request.
        assertTrue(request, "\"value\":\"BĒRZIŅŠ\"" in request && "\"value\":\"JĀNIS\"" in request && "1990" !in request)
        // The document id is taken from the first "docId" field in the request's JSON text.
        val documentId = Regex("\"docId\":\"([^\"]+)\"").find(request)!!.groupValues[1]

        assertTrue(ask("3", "confirmPresentation", """{"documents":["$documentId"]}""")["success"].asBoolean)
        // Holder minus birth_date leaves exactly family_name and given_name, which is what the
        // verifier recorded as disclosed.
        assertEquals(holder - "birth_date", backend.verifier.transactions.values.single().disclosed)
        // This fails with a timeout unless confirming leads to a ToExternal navigation command.
        await { commands.filterIsInstance<NavigationCommand.ToExternal>().firstOrNull() }
    }

    @Test
    fun sampleDataStoresTheSampleDocumentsThenOpensTheDashboard() {
        assertTrue(ask("1", "addSampleData")["success"].asBoolean)

        // The dashboard command must already be the latest one when the reply arrives.
        assertEquals(NavigationCommand.ToWeb("dashboard"), commands.last())
        val types = ask("2", "getDocuments")["data"].asJsonArray.map { it.asJsonObject["meta"].asJsonObject["type"].asString }
        // The sample data consists of one PID type and one mDL type; duplicates collapse in the
        // set comparison.
        assertEquals(setOf("eu.europa.ec.eudi.pid.1", "org.iso.18013.5.1.mDL"), types.toSet())
    }

    @Test
    fun aFreshInstallSignsInWithEParakstsGetsItsPidFromTheBackendThenSignsAPickedFile() {
        assumeRealmLoads()

        // Without a session the page goes to the eParaksts sign-in, which opens one and returns to the app.
        page.postMessage("""{"id":"1","action":"getDocumentOffer","payload":{}}""")
        // Without a session the bridge answers id 1 later and first loads the sign-in URL into the
        // WebView. lastLoadedUrl stays null until that load.
        val signIn = await { shadowOf(webView).lastLoadedUrl }
        // Redirects are turned off so the Location header, the URL that returns to the app, can be
        // read instead of followed.
        val back = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(signIn).build()).execute().use { it.header("Location")!! }
        // Opening EParakstAuthDoneActivity with that URL completes the sign-in, and the pending
        // getDocumentOffer request with id 1 then gets its reply.
        Robolectric.buildActivity(EParakstAuthDoneActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(back))).setup()
        val documentId = await { answers.firstOrNull { it["id"].asString == "1" } }["data"].asJsonObject["documentIds"].asJsonArray.single().asString

        assertEquals(NavigationCommand.ToWeb("document-offer-manual/success"), commands.last())
        val pid = koin.get<EudiWallet>().documentManager.getDocumentById(documentId) as IssuedDocument
        // The stored PID's family_name matches the backend's test person, so the offer was issued
        // for the signed-in person.
        assertEquals(backend.testPerson["family_name"], pid.data.claims.single { it.identifier == "family_name" }.value)

        // The session holds: the identities come without a second sign-in.
        assertTrue(ask("2", "getEParakstIdentities")["success"].asBoolean)
        assertEquals(NavigationCommand.ToWeb("signature-select"), commands.last())
        // The Sid of the only eSign identity is passed to signDocument below.
        val sid = IdentitySelectionRepository.getSelectionOptions()!!.eSign!!.single().Sid

        // Signing: the user picks the file in the system picker.
        val picked = Uri.parse("content://documents/contract.pdf")
        // The picked URI is backed by fixed bytes, so the app can read the file through the
        // content resolver.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream("%PDF-1.4 contract".toByteArray()))
        page.postMessage("""{"id":"3","action":"signDocument","payload":{"sid":"$sid","type":"sign"}}""")
        // signDocument starts a picker for a result on the activity. The test waits for it, then
        // answers it with RESULT_OK and the picked URI.
        val picker = await { shadowOf(activity).nextStartedActivityForResult }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        val signed = await { answers.firstOrNull { it["id"].asString == "3" } }
        // The requestId links the signing to the download and to closing the session.
        val requestId = signed["data"].asJsonObject["requestId"].asString
        val downloaded = ask("4", "downloadSignedDocument", """{"requestId":"$requestId"}""")

        // The downloaded path points to a zip container whose contract.pdf entry must hold exactly
        // the picked bytes.
        ZipFile(File(downloaded["data"].asJsonObject["path"].asString)).use { container ->
            assertEquals("%PDF-1.4 contract", container.getInputStream(container.getEntry("contract.pdf")).reader().readText())
        }
        assertTrue(ask("5", "closeSigningSession", """{"requestId":"$requestId","type":"sign"}""")["success"].asBoolean)
    }

    @Test
    @Config(shadows = [ChipIsoDep::class])
    fun thePhotoIdActionReadsThePassportChipAndIssuesThePhotoIdThatTheBackendOffersForTheWalletsPid() {
        assumeRealmLoads()
        // This MRZ has document number LV1234567, birth date 900115 and the personal number
        // 15019012345.
        val mrz = MRZInfo("P", "LVA", "PARAUDZINA", "ANNA", "LV1234567", "LVA", "900115", Gender.FEMALE, "310115", "15019012345")
        // A PID carrying the MRZ's personal number as personal_administrative_number is issued
        // first. This is the wallet PID the photo ID offer is made for.
        val pid = backend.offer(mapOf("personal_administrative_number" to mrz.personalNumber), "eu.europa.ec.eudi.pid_mdoc")
        ask("1", "issueOffer", """{"offerUri":"$pid"}""")

        page.postMessage("""{"id":"2","action":"createPhotoId","payload":{}}""")
        // The activity is built from the intent that createPhotoId started on the test activity.
        val started = Robolectric.buildActivity(PassportPhotoIdActivity::class.java, await { shadowOf(activity).nextStartedActivity })
        // readChip carries the read through the MRZ and the PassportChip built from the same MRZ.
        // The activity it returns is then driven through its buttons.
        val read = readChip(started, mrz, PassportChip(mrz))
        // Exactly one button with this label must exist; clicking it makes the app request and
        // issue the photo ID.
        read.views<Button>().single { it.text == "Izveidot PhotoID" }.performClick()
        val documentId = await { answers.firstOrNull { it["id"].asString == "2" } }["data"].asJsonObject["documentIds"].asJsonArray.single().asString

        val photoId = koin.get<EudiWallet>().documentManager.getDocumentById(documentId) as IssuedDocument
        assertEquals(MsoMdocFormat("org.iso.23220.photoid.1"), photoId.format)
        // The backend made the offer from the passport's DG1.
        assertEquals("LV1234567", photoId.data.claims.single { it.identifier == "document_number" }.value)
        // Its details show DG1's birth date and DG2's face as the portrait.
        val details = ask("details", "getDocumentDetails", """{"documentId":"$documentId"}""")["data"].asJsonObject
        // The MRZ birth date 900115 must appear as 15.01.1990 in the details.
        assertTrue(details.toString(), "15.01.1990" in details["documentDetails"].toString())
        // The portrait comes from DG2 and is delivered as a base64 PNG data URI.
        assertTrue(details["documentImage"].asString.startsWith("data:image/png;base64,"))
        // The read finishes on the main thread after the bridge's answer.
        await { read.isFinishing.takeIf { it } }

        // Back on the read's first screen cancels the action.
        page.postMessage("""{"id":"3","action":"createPhotoId","payload":{}}""")
        // A second createPhotoId starts a fresh activity. Pressing back on its first screen must
        // answer id 3 with success false.
        Robolectric.buildActivity(PassportPhotoIdActivity::class.java, await { shadowOf(activity).nextStartedActivity }).setup().get().onBackPressed()
        assertFalse(await { answers.firstOrNull { it["id"].asString == "3" } }["success"].asBoolean)
    }
}
