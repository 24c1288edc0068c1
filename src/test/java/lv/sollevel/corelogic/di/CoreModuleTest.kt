/*
 * Loads the core layer through the Koin modules the app uses: BusinessModule,
 * LogicAnalyticsModule, LogicStorageModule, ResourcesModule and CoreModule. It runs against a
 * LocalBackend started for each test instance, whose url reaches the modules through the
 * BACKEND_URL_PROPERTY system property. Tests take the wallet and controllers from Koin, store
 * mdocs directly through DocumentManagerImpl, and check outcomes through the controllers and the
 * TransactionStorageController history. Where a test needs the wallet to behave differently, it
 * wraps the real EudiWallet by delegation, loads it with allowOverride, and only then gets the
 * controller. tearDown closes Realm before stopping Koin, then clears the property and stops the
 * backend.
 */
package lv.sollevel.corelogic.di

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.wallet.EudiWallet
import eu.europa.ec.eudi.wallet.document.DocumentId
import eu.europa.ec.eudi.wallet.document.DocumentManager
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocClaim
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.document.metadata.DocumentMetaData
import eu.europa.ec.eudi.wallet.issue.openid4vci.IssueEvent
import eu.europa.ec.eudi.wallet.issue.openid4vci.OpenId4VciManager
import io.ktor.client.HttpClient
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import lv.sollevel.analyticslogic.di.LogicAnalyticsModule
import lv.sollevel.businesslogic.di.BusinessModule
import lv.sollevel.corelogic.controller.DeleteAllDocumentsPartialState
import lv.sollevel.corelogic.controller.DeleteDocumentPartialState
import lv.sollevel.corelogic.controller.IssuanceMethod
import lv.sollevel.corelogic.controller.IssueDocumentPartialState
import lv.sollevel.corelogic.controller.IssueDocumentsPartialState
import lv.sollevel.corelogic.controller.TransferEventPartialState
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.controller.WalletCorePresentationController
import lv.sollevel.networklogic.di.BACKEND_URL_PROPERTY
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.di.ResourcesModule
import lv.sollevel.storagelogic.controller.TransactionStorageController
import lv.sollevel.storagelogic.di.LogicStorageModule
import lv.sollevel.storagelogic.service.RealmService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.ksp.generated.getModule
import org.koin.ksp.generated.module
import org.robolectric.RobolectricTestRunner
import testsupport.TestMdocs
import testsupport.assumeRealmLoads

/** The core layer as the app loads it: the foundation modules and CoreModule, the backend on this machine. */
@RunWith(RobolectricTestRunner::class)
class CoreModuleTest {

    /**
     * Started when the instance is built, before setUp, so its url exists when setUp sets the
     * property.
     */
    private val backend = LocalBackend().start()
    private lateinit var koin: Koin

    @Before
    fun setUp() {
        // Set before the modules are loaded, so any definition that reads BACKEND_URL_PROPERTY
        // finds this backend.
        System.setProperty(BACKEND_URL_PROPERTY, backend.url)
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(
                BusinessModule().module,
                LogicAnalyticsModule().module,
                LogicStorageModule().getModule(),
                ResourcesModule().getModule(),
                CoreModule().module,
            )
        }.koin
    }

    @After
    fun tearDown() {
        // Realm is closed while Koin still exists, because RealmService is fetched from it.
        koin.get<RealmService>().close()
        stopKoin()
        System.clearProperty(BACKEND_URL_PROPERTY)
        backend.close()
    }

    /**
     * Stores an issuer-signed mdoc bound to a fresh device key, passing the doctype for both of
     * TestMdocs' leading arguments.
     */
    private fun DocumentManagerImpl.storeMdoc(docType: String, name: String) = createDocument(MsoMdocFormat(docType), name).let { unsigned ->
        storeIssuedDocument(unsigned, TestMdocs.issuerSigned(docType, docType, unsigned.keyInfo.publicKey))
    }

    @Test
    fun theProvidedWalletKeepsDocumentsThatTheControllerListsAndDeletesLoggingEachDeletion() = runBlocking {
        // Guards the tests that use Realm-backed storage for bookmarks and transaction history.
        assumeRealmLoads()
        val wallet = koin.get<EudiWallet>()
        val documents = wallet.documentManager as DocumentManagerImpl
        val controller = koin.get<WalletCoreDocumentsController>()
        val pid = documents.storeMdoc("eu.europa.ec.eudi.pid.1", "PID")
        val licence = documents.storeMdoc("org.iso.18013.5.1.mDL", "mDL")
        // A bookmark on the licence, to check that deleting all documents also removes it.
        controller.storeBookmark(licence.id)

        assertEquals(setOf(pid.id, licence.id), controller.getAllIssuedDocuments().map { it.id }.toSet())
        // deleteAllDocuments is given the PID's id, yet it removes both documents and emits a
        // single Success.
        assertEquals(listOf(DeleteAllDocumentsPartialState.Success), controller.deleteAllDocuments(pid.id).toList())

        assertTrue(controller.getAllDocuments().isEmpty())
        assertFalse(controller.isDocumentBookmarked(licence.id))
        // The deletion history is looked up by the licence's id and records its doctype.
        val history = koin.get<TransactionStorageController>().getTransactions(licence.id)
        assertEquals(listOf("DOCUMENT_DELETED" to "org.iso.18013.5.1.mDL"), history.map { it.eventType to it.docType })
        // The PID is already gone, so deleting it again fails with the controller's generic
        // message.
        assertEquals(
            listOf(DeleteDocumentPartialState.Failure("Something went wrong")),
            controller.deleteDocument(pid.id).toList(),
        )
        // The trust registry sync installed reader trust built on the configured base certificate.
        val baseCa = ApplicationProvider.getApplicationContext<Context>().resources
            .openRawResource(R.raw.identite_verifier_ca).use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
        assertTrue(wallet.transferManager.readerTrustStore!!.validateCertificationTrustPath(listOf(baseCa)))
    }

    @Test
    fun issuanceThatFailsBeforeAnyEventGivesOneFailureWithItsMessage() = runBlocking {
        val wallet = koin.get<EudiWallet>()
        val unreachableIssuer = object : OpenId4VciManager {
            override fun issueDocumentByOfferUri(offerUri: String, txCode: String?, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
                throw IllegalStateException("issuer unreachable")

            override fun issueDocumentByConfigurationIdentifier(credentialConfigurationId: String, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
                throw IllegalStateException("issuer unreachable")

            override fun setClientAttestation(walletUnitAttestation: String?) = Unit

            override suspend fun getIssuerMetadata() = throw UnsupportedOperationException()

            override fun resolveDocumentOffer(offerUri: String, onResolvedOffer: OpenId4VciManager.OnResolvedOffer) =
                throw UnsupportedOperationException()
        }
        // Delegation keeps every wallet member except createOpenId4VciManager, which returns a
        // manager that throws on both issue calls.
        val failingWallet = object : EudiWallet by wallet {
            override fun createOpenId4VciManager(ktorHttpClientFactory: () -> HttpClient) = unreachableIssuer
        }
        // allowOverride replaces the wallet definition, so the controller fetched after this call
        // is built on failingWallet.
        koin.loadModules(listOf(module { single<EudiWallet> { failingWallet } }), allowOverride = true)

        // The transaction code is blank, and the exception is thrown before any issue event;
        // first() takes the single Failure, which carries the exception's message.
        val state = koin.get<WalletCoreDocumentsController>()
            .issueDocumentsByOfferUri("openid-credential-offer://?credential_offer=%7B%7D", "  ").first()

        assertEquals(IssueDocumentsPartialState.Failure("issuer unreachable"), state)
    }

    @Test
    fun issuingFromAnOfferNeedsItsTransactionCodeThenStoresAndLogsTheDocument() = runBlocking {
        assumeRealmLoads()
        val controller = koin.get<WalletCoreDocumentsController>()
        // The local backend makes a PID mdoc offer with one family_name claim, protected by
        // transaction code 4711.
        val offer = backend.offer(mapOf("family_name" to "BĒRZIŅŠ"), "eu.europa.ec.eudi.pid_mdoc", txCode = "4711")

        // A wrong code yields the issuer's error text in the Failure and stores nothing, which the
        // single() call below relies on.
        assertEquals(
            IssueDocumentsPartialState.Failure("invalid_grant+ description=Wrong transaction code"),
            controller.issueDocumentsByOfferUri(offer, "1234").first(),
        )
        // The code is given with surrounding spaces and issuance still succeeds, so the controller
        // trims it before use.
        val issued = controller.issueDocumentsByOfferUri(offer, " 4711 ").first()

        val document = controller.getAllIssuedDocuments().single()
        // Success lists the id of the one stored document; the offered configuration pid_mdoc
        // produces doctype eu.europa.ec.eudi.pid.1.
        assertEquals(IssueDocumentsPartialState.Success(listOf(document.id)), issued)
        assertEquals(MsoMdocFormat("eu.europa.ec.eudi.pid.1"), document.format)
        // The Latvian diacritics come through issuance unchanged.
        assertEquals("BĒRZIŅŠ", (document.data.claims.single() as MsoMdocClaim).value)
        val history = koin.get<TransactionStorageController>().getTransactions(document.id)
        assertEquals(listOf("DOCUMENT_ISSUED"), history.map { it.eventType })
    }

    @Test
    fun issuingByConfigurationLogsTheValueOfTheIssuingAuthorityThatTheMetadataNames() = runBlocking {
        assumeRealmLoads()
        val wallet = koin.get<EudiWallet>()
        val documents = wallet.documentManager as DocumentManagerImpl
        // A PID holding issuing_authority set to PMLP.
        val pid = documents.createDocument(MsoMdocFormat("eu.europa.ec.eudi.pid.1"), "PID").let { unsigned ->
            val authority = listOf("issuing_authority" to CBORObject.FromObject("PMLP"))
            documents.storeIssuedDocument(unsigned, TestMdocs.issuerSigned("eu.europa.ec.eudi.pid.1", "eu.europa.ec.eudi.pid.1", unsigned.keyInfo.publicKey, authority))
        }
        // The metadata names issuing_authority as a claim; the test name says the logged authority
        // is that claim's value.
        val metadata = DocumentMetaData(listOf(DocumentMetaData.Claim(DocumentMetaData.Claim.Name("issuing_authority"))))
        // The same document with that metadata attached, served by the wrapped document manager
        // below.
        val described = with(pid) { IssuedDocument(id, name, keyAlias, secureArea, createdAt, validFrom, validUntil, data, metadata) }
        val issuer = object : OpenId4VciManager {
            override fun issueDocumentByOfferUri(offerUri: String, txCode: String?, onIssueEvent: OpenId4VciManager.OnIssueEvent) = Unit
            override fun issueDocumentByConfigurationIdentifier(credentialConfigurationId: String, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
                onIssueEvent.onResult(IssueEvent.Finished(listOf(pid.id)))
            override fun setClientAttestation(walletUnitAttestation: String?) = Unit
            override suspend fun getIssuerMetadata() = throw UnsupportedOperationException()
            override fun resolveDocumentOffer(offerUri: String, onResolvedOffer: OpenId4VciManager.OnResolvedOffer) = Unit
        }
        val describingWallet = object : EudiWallet by wallet {
            // Only getDocumentById is replaced, so the controller reads the described copy while
            // every other call reaches the real store.
            override val documentManager = object : DocumentManager by documents {
                override fun getDocumentById(documentId: DocumentId) = described
            }
            override fun createOpenId4VciManager(ktorHttpClientFactory: () -> HttpClient) = issuer
        }
        koin.loadModules(listOf(module { single<EudiWallet> { describingWallet } }), allowOverride = true)

        val issued = koin.get<WalletCoreDocumentsController>().issueDocument(IssuanceMethod.OPENID4VCI, "eu.europa.ec.eudi.pid_mdoc").first()
        // Deleted before the assertions, so a failing assertion still leaves no document behind.
        documents.deleteDocumentById(pid.id) // the app's files outlast this test

        assertEquals(IssueDocumentPartialState.Success(pid.id), issued)
        // History is keyed by document id, and its authority field holds PMLP from the stored
        // element.
        assertEquals(listOf("PMLP"), koin.get<TransactionStorageController>().getTransactions(pid.id).map { it.authority })
    }

    @Test
    fun aNewPresentationScopeGivesAFreshControllerThatReportsAReaderEngaging() = runBlocking {
        val first = getOrCreatePresentationScope().get<WalletCorePresentationController>()
        // Within one scope, the controller is the same instance.
        assertSame(first, getOrCreatePresentationScope().get<WalletCorePresentationController>())

        // Closing the scope lets getOrCreatePresentationScope create a new one, with a new
        // controller.
        getOrCreatePresentationScope().close()
        val controller = getOrCreatePresentationScope().get<WalletCorePresentationController>()
        assertNotSame(first, controller)

        // UNDISPATCHED runs the collector up to its suspension in first() before the engagement
        // call below, so the event cannot be emitted before anyone listens.
        val event = async(start = CoroutineStart.UNDISPATCHED) { controller.events.first() }
        // Asking the transfer manager for an NFC engagement message is what makes the controller
        // report Connecting.
        koin.get<EudiWallet>().transferManager.nfcEngagementMessage()
        assertEquals(TransferEventPartialState.Connecting, event.await())
    }
}
