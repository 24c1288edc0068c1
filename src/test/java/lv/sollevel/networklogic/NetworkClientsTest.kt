/*
 * Robolectric tests call the network clients against a LocalBackend. setUp puts the backend URL in
 * a system property, then starts Koin with the business, analytics and network modules; tearDown
 * stops Koin and the backend after each test. registeredAttestation registers a wallet instance
 * with a fresh nonce and returns its unit attestation, which the photo ID calls send. evidence
 * builds passport data groups with a SOD signed by a freshly generated test signer. The tests
 * cover instance registration, how photo ID failures map to exception types, session token
 * handling, and the eParaksts sign, validate, download and close cycle.
 */
package lv.sollevel.networklogic

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64
import java.util.Date
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import lv.sollevel.analyticslogic.di.LogicAnalyticsModule
import lv.sollevel.businesslogic.di.BusinessModule
import lv.sollevel.networklogic.api.attestation.AttestationApiClient
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.networklogic.api.wallet.WalletApiClientImpl
import lv.sollevel.networklogic.api.wallet.DocumentType
import lv.sollevel.networklogic.api.wallet.WalletInstanceNotFoundException
import lv.sollevel.networklogic.di.BACKEND_URL_PROPERTY
import lv.sollevel.networklogic.di.NetworkModule
import lv.sollevel.networklogic.error.ApiError
import lv.sollevel.networklogic.error.ApiErrorHandler
import lv.sollevel.networklogic.model.wallet.IncludedFile
import lv.sollevel.networklogic.model.wallet.PassportPhotoIdEvidenceRequest
import lv.sollevel.networklogic.model.wallet.SignDocumentRequest
import lv.sollevel.networklogic.session.TokenStorage
import okhttp3.OkHttpClient
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.ksp.generated.module
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class NetworkClientsTest {

    private lateinit var backend: LocalBackend
    private lateinit var koin: Koin

    @Before
    fun setUp() {
        backend = LocalBackend().start()
        // The URL is set before Koin starts, so the network definitions are built against the
        // local backend.
        System.setProperty(BACKEND_URL_PROPERTY, backend.url)
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(BusinessModule().module, LogicAnalyticsModule().module, NetworkModule().module)
        }.koin
    }

    @After
    fun tearDown() {
        stopKoin()
        System.clearProperty(BACKEND_URL_PROPERTY)
        backend.close()
    }

    /**
     * The steps must run in this order: nonce, then instance registration with that nonce, then
     * attestation. getOrThrow fails the test at the first failed step.
     */
    private fun registeredAttestation(): String = runBlocking {
        val attestation = koin.get<AttestationApiClient>()
        attestation.getInstance(attestation.getNonce().getOrThrow().nonce).getOrThrow()
        attestation.refreshWalletUnitAttestation().getOrThrow()
    }

    @Test
    fun walletInstanceRegistersAndGetsItsAttestation() = runBlocking {
        val attestation = koin.get<AttestationApiClient>()
        val nonce = attestation.getNonce().getOrThrow().nonce

        attestation.getInstance(nonce).getOrThrow()
        val wua = attestation.refreshWalletUnitAttestation().getOrThrow()

        // After registration the instance check passes, and the attestation is cached, because the
        // getter returns the refreshed value.
        assertTrue(attestation.checkInstance())
        assertEquals(wua, attestation.getWalletUnitAttestation())
        // A second registration with the same nonce is rejected with an HTTP error, so each nonce
        // can be used only once.
        assertTrue(attestation.getInstance(nonce).exceptionOrNull() is HttpException)
    }

    @Test
    fun photoIdFailuresTellTheirCause() = runBlocking {
        val client = koin.get<WalletApiClient>()
        val attestation = registeredAttestation()

        // Two DG2 bytes no longer match the DG2 hash in the SOD, and the backend rejects the
        // evidence with 400.
        val tampered = evidence().copy(dg2 = Base64.getEncoder().encodeToString(byteArrayOf(9, 9)))
        assertEquals(400, (client.getPassportPhotoIdOffer(tampered, attestation).exceptionOrNull() as HttpException).code())
        // Sound evidence with a PID proof that proves nothing.
        assertEquals(403, (client.getPassportPhotoIdOffer(evidence(), attestation).exceptionOrNull() as HttpException).code())
        // An attestation that is not a JWT is mapped to ApiError.UnauthorizedException, not left
        // as an HttpException.
        assertTrue(client.getPassportPhotoIdOffer(evidence(), "not-a-jwt").exceptionOrNull() is ApiError.UnauthorizedException)
        // Clearing the backend's instances makes a valid attestation refer to an unknown instance,
        // which maps to WalletInstanceNotFoundException.
        backend.instances.clear()
        assertTrue(client.getPassportPhotoIdOffer(evidence(), attestation).exceptionOrNull() is WalletInstanceNotFoundException)
    }

    @Test
    fun signingWithoutASessionTokenSendsNothingAndARefusedSessionIsDropped() = runBlocking {
        var sent = 0
        // The counting interceptor is added to a copy of the shared client, so only requests from
        // this test's client are counted.
        val okHttp = koin.get<OkHttpClient>().newBuilder().addInterceptor { sent++; it.proceed(it.request()) }.build()
        // The client is built by hand so that it uses the counting OkHttpClient. TokenStorage
        // holds no token at this point.
        val client = WalletApiClientImpl(koin.get(), ApiErrorHandler(), okHttp, backend.url, koin.get<TokenStorage>())
        val file = File.createTempFile("contract", ".pdf").apply { writeText("%PDF-1.4") }

        val result = client.signDocument(SignDocumentRequest("sid-1", listOf(IncludedFile(file.name))), file)

        assertTrue(result.exceptionOrNull() is ApiError.UnauthorizedException)
        // The missing token is detected before any request goes out, so the interceptor counted
        // zero calls.
        assertEquals(0, sent)
        // A rejected session is thrown, not returned, and its token dropped.
        koin.get<TokenStorage>().saveToken("expired")
        assertThrows(ApiError.UnauthorizedException::class.java) {
            // getDocumentOffer throws the exception for the refused session instead of returning a
            // failed Result.
            runBlocking { koin.get<WalletApiClient>().getDocumentOffer(DocumentType.PID) }
        }
        assertNull(koin.get<TokenStorage>().getToken())
    }

    @Test
    fun eParakstsSignsValidatesDownloadsAndCloses() = runBlocking {
        val session = "session-token"
        // The backend maps this token to its test person, and saving the same token lets the
        // client send it.
        backend.sessions[session] = backend.testPerson
        koin.get<TokenStorage>().saveToken(session)
        val client = koin.get<WalletApiClient>()
        val file = File.createTempFile("contract", ".pdf").apply { writeText("%PDF-1.4 contract") }

        val identities = client.getEParakstIdentities(session).getOrThrow()
        // The request names the file by its file name, and the file itself is uploaded alongside.
        val signed = client.signDocument(SignDocumentRequest(identities.eSign!!.single().Sid, listOf(IncludedFile(file.name))), file).getOrThrow()
        val container = File.createTempFile("signed", ".asice").apply {
            // The downloaded body is written to a temporary .asice file, which is then sent back
            // for validation.
            writeBytes(client.downloadDocument(signed.requestId).getOrThrow().body()!!.bytes())
        }
        val validation = client.validateContainer(container).getOrThrow()

        // The identity's common name is the test person's given and family name, in that order.
        assertEquals("JĀNIS BĒRZIŅŠ", identities.eSign!!.single().cn)
        assertTrue(validation.valid)
        // The validated container must list exactly the one signed file name.
        assertEquals(listOf(file.name), validation.files)
        assertTrue(client.getDocumentOffer(DocumentType.PID).getOrThrow().offerUrl.startsWith("openid-credential-offer://"))
        assertTrue(client.closeSigningSession(signed.requestId, "sign").isSuccess)
        // Once the session is closed, the same requestId can no longer be downloaded.
        assertTrue(client.downloadDocument(signed.requestId).isFailure)
    }

    /** DG1 of the ICAO specimen passport, some DG2 bytes, a SOD over both signed by a test signer, no real PID proof. */
    private fun evidence(): PassportPhotoIdEvidenceRequest {
        // DG1 is encoded from a full two-line MRZ string, 88 characters long.
        val dg1 = DG1File(MRZInfo("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10")).encoded
        // DG2 is 64 bytes with the values 0 through 63, enough for the SOD to hash.
        val dg2 = ByteArray(64) { it.toByte() }
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // The certificate is self-signed: the issuer and subject names match, and it is valid for
        // one day (86,400,000 ms).
        val certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(
                X500Name("CN=Test Document Signer"), BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000),
                X500Name("CN=Test Document Signer"), keys.public,
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)),
        )
        val sha256 = MessageDigest.getInstance("SHA-256")
        // The SOD maps data group 1 and data group 2 to their SHA-256 digests and signs them with
        // the test key.
        val sod = SODFile("SHA-256", "SHA256withECDSA", mapOf(1 to sha256.digest(dg1), 2 to sha256.digest(dg2)), keys.private, certificate)
        val encoder = Base64.getEncoder()
        // Every binary part is sent in standard Base64, and the PID proof is passed as a literal
        // string.
        return PassportPhotoIdEvidenceRequest(encoder.encodeToString(dg1), encoder.encodeToString(dg2), encoder.encodeToString(sod.encoded), "pid-proof")
    }
}
