/*
 * Runs the document flows on a real DocumentManagerImpl kept in a fresh temp directory with a
 * software secure area. Helpers create mdocs, sign them through TestMdocs for each document's own
 * key and store them as issued. A fake issuer stores a PID whenever an offer is redeemed, and
 * testWallet joins it with the documents into the wallet the controller uses. Tests that need
 * storage start Koin with the Realm-backed modules and keep the instance, so tearDown can close
 * Realm before stopping Koin; the details test needs neither.
 */
package lv.sollevel.dashboard

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.android.identity.securearea.software.SoftwareSecureArea
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.issue.openid4vci.IssueEvent
import eu.europa.ec.eudi.wallet.issue.openid4vci.OpenId4VciManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lv.sollevel.analyticslogic.di.LogicAnalyticsModule
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.businesslogic.di.BusinessModule
import lv.sollevel.commonfeature.features.document_details.mapper.WalletDocumentPayloadMapper
import lv.sollevel.commonfeature.features.document_details.transformer.toDocumentUi
import lv.sollevel.corelogic.controller.IssueDocumentsPartialState
import lv.sollevel.corelogic.controller.WalletCoreDocumentsControllerImpl
import lv.sollevel.dashboard.interactor.DashboardInteractorGetDocumentsPartialState
import lv.sollevel.dashboard.interactor.DashboardInteractorImpl
import lv.sollevel.resourceslogic.di.ResourcesModule
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.di.LogicStorageModule
import lv.sollevel.storagelogic.service.RealmService
import lv.sollevel.transactionsfeature.di.FeatureTransactionsModule
import lv.sollevel.transactionsfeature.ui.TransactionsInteractor
import lv.sollevel.transactionsfeature.ui.TransactionsInteractorGetTransactionsPartialState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.ksp.generated.getModule
import org.koin.ksp.generated.module
import org.robolectric.RobolectricTestRunner
import testsupport.TestMdocs
import testsupport.assumeRealmLoads
import testsupport.testWallet

@RunWith(RobolectricTestRunner::class)
class WalletDocumentsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance per test, so each test gets its own empty directory and document
     * store.
     */
    private val directory = Files.createTempDirectory("wallet").toFile()
    private val documents = DocumentManagerImpl(directory, SoftwareSecureArea(directory))
    /**
     * Stays null when a test never starts Koin, which tearDown allows for.
     */
    private var koin: Koin? = null

    /** An issuer whose offer yields one PID, stored as issued. */
    private val issuer = object : OpenId4VciManager {
        // Ignores the offer and code, stores a PID at once and reports it as the single finished
        // document, so issuance completes synchronously.
        override fun issueDocumentByOfferUri(offerUri: String, txCode: String?, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
            onIssueEvent.onResult(IssueEvent.Finished(listOf(storePid().id)))

        // The remaining members throw, so any use of them fails the test.
        override fun issueDocumentByConfigurationIdentifier(credentialConfigurationId: String, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
            throw UnsupportedOperationException()

        override fun setClientAttestation(walletUnitAttestation: String?) = Unit

        override suspend fun getIssuerMetadata() = throw UnsupportedOperationException()

        override fun resolveDocumentOffer(offerUri: String, onResolvedOffer: OpenId4VciManager.OnResolvedOffer) =
            throw UnsupportedOperationException()
    }

    private val wallet = testWallet(documents, issuer)

    @After
    fun tearDown() {
        // Realm is closed before Koin stops.
        koin?.get<RealmService>()?.close()
        stopKoin()
    }

    private fun startKoinWithStorage(): Koin {
        // Checked before Koin starts, since the storage module loaded below is Realm-backed.
        assumeRealmLoads()
        return startKoin {
            androidContext(context)
            modules(
                BusinessModule().module,
                LogicAnalyticsModule().module,
                LogicStorageModule().getModule(),
                ResourcesModule().getModule(),
                FeatureTransactionsModule().module,
            )
        }.koin.also { koin = it }
    }

    /**
     * Builds a new controller on each call; bookmarks and transactions still carry over between
     * them because all share the storage Koin provides. SecureAreaRepository is an empty object
     * relying on its default members.
     */
    private fun controller(koin: Koin) = WalletCoreDocumentsControllerImpl(
        koin.get(), wallet, koin.get(), koin.get(), koin.get(), object : SecureAreaRepository {},
    )

    /**
     * A 4×4 RGB PNG, so the tests can check that portraits come out as PNG data URLs.
     */
    private val portrait = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Values already in CBOR pass through as they are and the rest are converted, so nested,
     * tagged structures like driving privileges keep their form. The items are signed for the
     * public key of the document just created.
     */
    private fun storeMdoc(docType: String, name: String, vararg elements: Pair<String, Any>): IssuedDocument =
        documents.createDocument(MsoMdocFormat(docType), name).let { unsigned ->
            val items = elements.map { (key, value) -> key to (value as? CBORObject ?: CBORObject.FromObject(value)) }
            documents.storeIssuedDocument(unsigned, TestMdocs.issuerSigned(docType, docType, unsigned.keyInfo.publicKey, items))
        }

    private fun storePid() = storeMdoc(
        "eu.europa.ec.eudi.pid.1", "PID",
        "family_name" to "OZOLA", "personal_administrative_number" to "010190-12345", "issuing_country" to "LV", "portrait" to portrait,
    )

    /**
     * Two privileges: B, with tagged issue and expiry dates and one code, and AM, with only a
     * category.
     */
    private fun storeMdl() = storeMdoc(
        "org.iso.18013.5.1.mDL", "mDL",
        "document_number" to "LV1234567", "issuing_country" to "LV", "portrait" to portrait,
        "driving_privileges" to CBORObject.NewArray()
            .Add(
                CBORObject.NewOrderedMap()
                    .Add("vehicle_category_code", "B")
                    .Add("issue_date", CBORObject.FromObjectAndTag("2020-01-01", 1004))
                    .Add("expiry_date", CBORObject.FromObjectAndTag("2030-01-01", 1004))
                    .Add("codes", CBORObject.NewArray().Add(CBORObject.NewMap().Add("code", "78"))),
            )
            .Add(CBORObject.NewMap().Add("vehicle_category_code", "AM")),
    )

    @Test
    fun dashboardListsEachIssuedDocumentWithItsNameNumberAndBookmark() = runBlocking {
        val koin = startKoinWithStorage()
        storePid()
        val licence = storeMdl()
        // Bookmarks only the licence, so exactly one entry should come back as a favourite.
        controller(koin).storeBookmark(licence.id)

        // The first emission is taken as the result, and it must be a Success.
        val state = DashboardInteractorImpl(koin.get(), controller(koin), koin.get(), koin.get()).getDocuments().first()

        val metas = (state as DashboardInteractorGetDocumentsPartialState.Success).documents.map { it["meta"] as Map<*, *> }
        // Compared as a set, so order does not matter. The PID shows its localized name, personal
        // administrative number and country. The mDL keeps its stored name and shows its document
        // number.
        assertEquals(
            setOf(listOf("Personas apliecība", "010190-12345", "LV", false), listOf("mDL", "LV1234567", "LV", true)),
            metas.map { listOf(it["name"], it["displayNumber"], it["description"], it["isFavorite"]) }.toSet(),
        )
        assertTrue(metas.all { (it["documentImage"] as String).startsWith("data:image/png;base64,iVBORw0KGgo") })
    }

    @Test
    fun licenceDetailsCarryDrivingPrivilegesAndThePortraitAsPng() {
        // Needs no Koin: the resource provider is built straight from the context.
        val details = WalletDocumentPayloadMapper.toDocumentDetailsPayload(storeMdl().toDocumentUi(ResourceProvider(context), false), true)

        val rows = details["documentDetails"] as List<*>
        // Each privilege is on its own line: the category, then the dates in brackets (reformatted
        // day first, with dots), then the codes after a colon. AM, having nothing else, shows only
        // its category.
        val privileges = "B (01.01.2020 – 01.01.2030): 78\nAM"
        assertTrue(mapOf("type" to "default", "identifier" to "driving_privileges", "label" to "driving_privileges", "value" to privileges) in rows)
        assertEquals(listOf(privileges, true), (details["meta"] as Map<*, *>).let { listOf(it["additionalInfo"], it["isFavorite"]) })
        val portraitRow = rows.map { it as Map<*, *> }.single { it["identifier"] == "portrait" }
        // The portrait is its own row, of type signature, with a localized label.
        assertEquals(listOf("signature", "Portrets"), listOf(portraitRow["type"], portraitRow["label"]))
        assertTrue((portraitRow["image"] as String).startsWith("data:image/png;base64,iVBORw0KGgo"))
    }

    @Test
    fun historyOfAnIssuedDocumentListsItsIssuanceAndAStorageErrorGivesFailure() = runBlocking {
        val koin = startKoinWithStorage()
        // Any offer URI works with the fake issuer; the first emission must be a Success carrying
        // exactly one id.
        val issued = controller(koin).issueDocumentsByOfferUri("openid-credential-offer://?credential_offer_uri=x").first()
        val documentId = (issued as IssueDocumentsPartialState.Success).documentIds.single()
        val transactions = koin.get<TransactionsInteractor>()

        val history = transactions.getTransactions(documentId).first() as TransactionsInteractorGetTransactionsPartialState.Success
        // Issuance recorded one DOCUMENT_ISSUED transaction for the PID doc type.
        assertEquals(listOf("DOCUMENT_ISSUED" to "eu.europa.ec.eudi.pid.1"), history.transactionList.map { it.eventType to it.docType })

        // With Realm closed, the interactor emits Failure rather than throwing.
        koin.get<RealmService>().close()
        assertTrue(transactions.getTransactions(documentId).first() is TransactionsInteractorGetTransactionsPartialState.Failure)
    }
}
