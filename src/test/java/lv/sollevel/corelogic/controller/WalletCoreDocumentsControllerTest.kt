package lv.sollevel.corelogic.controller

import androidx.test.core.app.ApplicationProvider
import com.android.identity.securearea.software.SoftwareSecureArea
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.issue.openid4vci.OpenId4VciManager
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.businesslogic.di.BusinessModule
import lv.sollevel.resourceslogic.di.ResourcesModule
import lv.sollevel.storagelogic.controller.BookmarkStorageController
import lv.sollevel.storagelogic.controller.TransactionStorageController
import lv.sollevel.storagelogic.di.LogicStorageModule
import lv.sollevel.storagelogic.service.RealmService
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
import org.koin.ksp.generated.getModule
import org.koin.ksp.generated.module
import org.robolectric.RobolectricTestRunner
import testsupport.TestMdocs
import testsupport.assumeRealmLoads
import testsupport.testWallet

@RunWith(RobolectricTestRunner::class)
class WalletCoreDocumentsControllerTest {

    private lateinit var koin: Koin
    private val directory = Files.createTempDirectory("wallet").toFile()
    private val documents = DocumentManagerImpl(directory, SoftwareSecureArea(directory))

    /** Issuance fails before the issuer answers anything. */
    private val unreachableIssuer = object : OpenId4VciManager {
        override fun issueDocumentByOfferUri(offerUri: String, txCode: String?, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
            throw IllegalStateException("issuer unreachable")

        override fun issueDocumentByConfigurationIdentifier(credentialConfigurationId: String, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
            throw IllegalStateException("issuer unreachable")

        override fun setClientAttestation(walletUnitAttestation: String?) = Unit

        override suspend fun getIssuerMetadata() = throw UnsupportedOperationException()

        override fun resolveDocumentOffer(offerUri: String, onResolvedOffer: OpenId4VciManager.OnResolvedOffer) =
            throw UnsupportedOperationException()
    }

    private val wallet = testWallet(documents, unreachableIssuer)

    @Before
    fun setUp() {
        assumeRealmLoads()
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(BusinessModule().module, LogicStorageModule().getModule(), ResourcesModule().getModule())
        }.koin
    }

    @After
    fun tearDown() {
        koin.get<RealmService>().close()
        stopKoin()
    }

    private fun controller() = WalletCoreDocumentsControllerImpl(
        koin.get(), wallet, koin.get(), koin.get(), koin.get(), object : SecureAreaRepository {},
    )

    private fun storeMdoc(docType: String, name: String) = documents.createDocument(MsoMdocFormat(docType), name).let { unsigned ->
        documents.storeIssuedDocument(unsigned, TestMdocs.issuerSigned(docType, docType, unsigned.keyInfo.publicKey))
    }

    @Test
    fun deletingAllRemovesTheOtherDocumentsFirstAndLogsEachDeletion() = runBlocking {
        val controller = controller()
        val pid = storeMdoc("eu.europa.ec.eudi.pid.1", "PID")
        val licence = storeMdoc("org.iso.18013.5.1.mDL", "mDL")
        controller.storeBookmark(licence.id)

        assertEquals(listOf(pid.id, licence.id).toSet(), controller.getAllIssuedDocuments().map { it.id }.toSet())
        assertEquals(listOf(DeleteAllDocumentsPartialState.Success), controller.deleteAllDocuments(pid.id).toList())

        assertTrue(controller.getAllDocuments().isEmpty())
        assertFalse(controller.isDocumentBookmarked(licence.id))
        val history = koin.get<TransactionStorageController>().getTransactions(licence.id)
        assertEquals(listOf("DOCUMENT_DELETED" to "org.iso.18013.5.1.mDL"), history.map { it.eventType to it.docType })
        assertEquals(
            listOf(DeleteDocumentPartialState.Failure("Something went wrong")),
            controller.deleteDocument(pid.id).toList(),
        )
    }

    @Test
    fun issuanceThatFailsBeforeAnyEventGivesOneFailureWithItsMessage() = runBlocking {
        val state = controller().issueDocumentsByOfferUri("openid-credential-offer://?credential_offer=%7B%7D", "  ").first()

        assertEquals(IssueDocumentsPartialState.Failure("issuer unreachable"), state)
    }
}
