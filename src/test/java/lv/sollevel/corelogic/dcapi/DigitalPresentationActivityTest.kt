/*
 * Drives DigitalPresentationActivity end to end in Robolectric. A temporary document store holds
 * an mdoc PID and an SD-JWT VC PID, Koin serves a test wallet over that store, and a package named
 * BROWSER is installed with signing info. Each test builds the launch intent with
 * CredentialManagerHost, taps buttons on the consent screen, settles the biometric prompt through
 * its shadow, idles the main looper, and then reads the activity's result intent. Success cases
 * hand that result to the RelyingParty to verify, and failure cases expect
 * GetCredentialUnknownException. setUp must run before any activity is built, and tearDown stops
 * Koin so that the next test can start it again.
 */
package lv.sollevel.corelogic.dcapi

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.test.core.app.ApplicationProvider
import com.android.identity.securearea.software.SoftwareSecureArea
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.upokecenter.cbor.CBORObject
import credentialmanager.CredentialManagerHost
import credentialmanager.RelyingParty
import eu.europa.ec.eudi.sdjwt.NimbusSdJwtOps
import eu.europa.ec.eudi.sdjwt.SdJwtFactory
import eu.europa.ec.eudi.sdjwt.cnf
import eu.europa.ec.eudi.sdjwt.sdJwt
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcFormat
import java.nio.file.Files
import java.security.interfaces.ECPublicKey
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSigningInfo
import testsupport.TestMdocs
import testsupport.testWallet

/** The activity as Credential Manager starts it for a browser page's request, answered as the page's verifier checks it. */
@RunWith(RobolectricTestRunner::class)
class DigitalPresentationActivityTest {

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own temporary directory,
     * document store, issuer key and documents.
     */
    private val directory = Files.createTempDirectory("wallet").toFile()
    /**
     * The document store and its software secure area are both rooted in the same temporary
     * directory.
     */
    private val stored = DocumentManagerImpl(directory, SoftwareSecureArea(directory))
    /**
     * P-256 key that signs the SD-JWT PID; its public JWK is handed to the relying party in the
     * encrypted test so that the page can check the issuer signature.
     */
    private val sdJwtIssuer = ECKeyGenerator(Curve.P_256).generate()
    /**
     * createDocument makes an unsigned document with a fresh device key, and storeIssuedDocument
     * then stores issuer-signed data bound to that key's public half. The data holds three
     * elements, of which the mdoc test requests only two.
     */
    private val mdocPid = stored.createDocument(MsoMdocFormat(PID), "PID").let { unsigned ->
        val elements = listOf("family_name" to "ERIKSSON", "given_name" to "EVA", "age_over_18" to true)
            .map { (name, value) -> name to CBORObject.FromObject(value) }
        stored.storeIssuedDocument(unsigned, TestMdocs.issuerSigned(PID, PID, unsigned.keyInfo.publicKey, elements))
    }
    /**
     * This must stay after sdJwtIssuer and stored, because property initializers run in
     * declaration order and sdJwtPid() uses both.
     */
    private val sdJwtPid = sdJwtPid()

    @Before
    fun setUp() {
        // Koin is started for each test with a single wallet over the test store for the activity
        // to resolve; stopKoin in tearDown allows the next start.
        startKoin {
            androidContext(context)
            modules(module { single { testWallet(stored) } })
        }
        // The browser the pages run in; the SHA-256 of its (invented) certificate is in assets/dcapi-privileged-apps.json.
        val browserSigning = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("stand-in browser signing certificate".toByteArray()))) }
        // The package is installed under the BROWSER name that present passes to
        // CredentialManagerHost as the calling package, so its signing info can be looked up
        // through the package manager.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = BROWSER; signingInfo = browserSigning })
        // The biometric manager is made to report strong biometrics as available, so after
        // approval the flow opens a BiometricPrompt session that the tests settle through
        // ShadowBiometricPrompt.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun unsignedMdocRequestSharesExactlyTheTwoRequestedPidElementsAfterConsentAndBiometrics() {
        // Values come back as JSON text, so the string element keeps its quotes and the boolean
        // does not. given_name is stored but not requested, so it must be absent.
        assertEquals(
            mapOf("pid" to mapOf("family_name" to "\"ERIKSSON\"", "age_over_18" to "true")),
            sharedAfterConsentAndBiometrics(RelyingParty("https://shop.example"), mdocQuery(), mdocPid),
        )
    }

    @Test
    fun signedEncryptedSdJwtRequestIsAnsweredWithAJweHoldingAPresentationBoundToOriginAndNonce() {
        // The relying party gets encrypted = true together with the issuer's public JWK, which it
        // has available for checking the SD-JWT signature.
        val franceIdentite = RelyingParty(RelyingParty.FRANCE_IDENTITE, encrypted = true, sdJwtIssuer = sdJwtIssuer.toPublicJWK())
        // Two single-segment claim paths into the SD-JWT. family_name is disclosable but not asked
        // for, so it must not appear in what the page verifies.
        val query = query("dc+sd-jwt", JSONObject().put("vct_values", JSONArray().put(PID_VCT)), listOf("given_name"), listOf("birthdate"))

        assertEquals(
            mapOf("pid" to mapOf("given_name" to "\"Erika\"", "birthdate" to "\"1984-01-26\"")),
            sharedAfterConsentAndBiometrics(franceIdentite, query, sdJwtPid),
        )
    }

    @Test
    fun insecureOriginConsentCancelAndBiometricErrorEndInAnUnknownCredentialException() {
        // No button is tapped here; the http origin alone must produce the error result.
        val insecure = present(RelyingParty("http://shop.example"), mdocQuery(), mdocPid)
        // The consent screen's cancel button is found by its label and tapped as soon as the
        // screen appears.
        val cancelled = present(RelyingParty("https://shop.example"), mdocQuery(), mdocPid).apply { tap("Atcelt") }
        // This one approves, then ends the biometric session with a lockout error; idle lets the
        // activity handle that callback before its result is read.
        val locked = present(RelyingParty("https://shop.example"), mdocQuery(), mdocPid).apply {
            tap(APPROVE)
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out")
            idle()
        }

        // Each of the three activities must have set a result intent that
        // CredentialManagerHost.result turns into GetCredentialUnknownException.
        listOf(insecure, cancelled, locked).forEach { activity ->
            assertThrows(GetCredentialUnknownException::class.java) {
                CredentialManagerHost.result(shadowOf(activity).resultIntent)
            }
        }
    }

    /** The page's request reaches the activity with [document]'s registry entry picked in the system selector. */
    private fun present(page: RelyingParty, query: JSONObject, document: IssuedDocument): DigitalPresentationActivity {
        // The selection as the system selector reports it: request index 0, the registry id
        // derived from the wallet's document id, and the DCQL credential id pid that every query
        // here uses.
        val picked = JSONObject().put("req_idx", 0).put("entry_id", RegistryDocumentId.fromWalletId(document.id)).put("dcql_cred_id", "pid")
        val intent = CredentialManagerHost.getCredentialIntent(context, BROWSER, page.origin, page.request(query), picked.toString())
        // setup() takes the activity through create, start and resume, so the consent screen
        // exists before tap looks for its buttons.
        return Robolectric.buildActivity(DigitalPresentationActivity::class.java, intent).setup().get()
    }

    /** What the page verified after the user approved on the consent screen and passed the biometric prompt. */
    private fun sharedAfterConsentAndBiometrics(page: RelyingParty, query: JSONObject, document: IssuedDocument): Map<String, Map<String, String>> {
        val activity = present(page, query, document)
        activity.tap(APPROVE)
        // This must follow the approval tap, which opens the prompt session that this call
        // completes.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Runs the queued main-looper work so the activity has posted its result before it is
        // read.
        idle()
        return page.verify(CredentialManagerHost.result(shadowOf(activity).resultIntent))
    }

    /**
     * mdoc claim paths are two segments, namespace then element name, and both use the PID string
     * as the namespace.
     */
    private fun mdocQuery() = query("mso_mdoc", JSONObject().put("doctype_value", PID), listOf(PID, "family_name"), listOf(PID, "age_over_18"))

    /**
     * Builds a DCQL query with a single credential whose id is pid, matching the dcql_cred_id that
     * present sends. Each vararg becomes one claim's path array.
     */
    private fun query(format: String, meta: JSONObject, vararg paths: List<String>) = JSONObject().put(
        "credentials",
        JSONArray().put(
            JSONObject().put("id", "pid").put("format", format).put("meta", meta)
                .put("claims", JSONArray(paths.map { JSONObject().put("path", JSONArray(it)) })),
        ),
    )

    private fun DigitalPresentationActivity.tap(label: String) {
        // Depth-first walk of the view tree that collects every Button; single makes the tap fail
        // if the label is missing or appears on more than one button.
        fun View.buttons(): List<Button> = (this as? Button)?.let(::listOf)
            ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).buttons() } }.orEmpty()
        window.decorView.buttons().single { it.text == label }.performClick()
        idle()
    }

    /**
     * Runs all work queued on the main looper, so clicks and callbacks take effect before the next
     * step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A PID as an SD-JWT VC issuer sends it, bound to the device key the wallet made for it. */
    private fun sdJwtPid(): IssuedDocument {
        // The unsigned document supplies a device key whose public half goes into the cnf claim,
        // binding the credential to that key.
        val unsigned = stored.createDocument(SdJwtVcFormat(PID_VCT), "PID")
        val issued = runBlocking {
            // Signed with ES256 by sdJwtIssuer. The three sdClaim entries become selectively
            // disclosable, while vct and cnf stay plain in the signed payload.
            NimbusSdJwtOps.issuer(SdJwtFactory.Default, ECDSASigner(sdJwtIssuer), JWSAlgorithm.ES256).issue(
                sdJwt {
                    claim("vct", PID_VCT)
                    cnf(ECKey.Builder(Curve.P_256, unsigned.keyInfo.publicKey.javaPublicKey as ECPublicKey).build())
                    sdClaim("given_name", "Erika")
                    sdClaim("family_name", "Mustermann")
                    sdClaim("birthdate", "1984-01-26")
                },
            ).getOrThrow()
        }
        // The serialized SD-JWT text is stored as the document's issuer data.
        return stored.storeIssuedDocument(unsigned, with(NimbusSdJwtOps) { issued.serialize() }.toByteArray())
    }

    private companion object {
        const val PID = "eu.europa.ec.eudi.pid.1"
        const val BROWSER = "org.localhost.browser"
        const val PID_VCT = "urn:eudi:pid:1"
        const val APPROVE = "Apstiprināt un kopīgot"
    }
}
