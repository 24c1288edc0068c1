/*
 * Answers a platform credential request from a website or app by presenting credentials held in
 * the wallet. The flow is linear. onCreate reads the request from the intent and establishes the
 * caller's origin from a bundled allowlist. It hands the request to DigitalRequest.parse, then
 * checks the DCQL query against the user's pick in the system selector and against the wallet's
 * issued documents, building one Selection per picked query. A consent screen may be shown, then
 * user authentication runs, then respond builds a presentation for each query and returns it
 * through PendingIntentHandler. Every failure ends in fail, and the completed flag keeps fail from
 * overwriting a result once one is set.
 */
package lv.sollevel.corelogic.dcapi

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.credentials.DigitalCredential
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetDigitalCredentialOption
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.PendingIntentHandler
import androidx.credentials.registry.provider.selectedCredentialSet
import androidx.credentials.registry.provider.selectedEntryId
import androidx.fragment.app.FragmentActivity
import com.android.identity.crypto.Algorithm
import com.android.identity.crypto.toDer
import com.nimbusds.jose.crypto.impl.ECDSA
import com.nimbusds.jose.util.JSONObjectUtils
import eu.europa.ec.eudi.iso18013.transfer.response.DisclosedDocument
import eu.europa.ec.eudi.iso18013.transfer.response.DisclosedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocument
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.device.DeviceResponse
import eu.europa.ec.eudi.iso18013.transfer.response.device.MsoMdocItem
import eu.europa.ec.eudi.iso18013.transfer.response.device.ProcessedDeviceRequest
import eu.europa.ec.eudi.wallet.EudiWallet
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcClaim
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcData
import eu.europa.ec.eudi.wallet.document.getDefaultKeyUnlockData
import java.security.cert.CertificateFactory
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import lv.sollevel.resourceslogic.R
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Koin injects the wallet through KoinComponent; besides it the activity keeps only the completion
 * flag, and all request data flows through local values and closures.
 */
class DigitalPresentationActivity : FragmentActivity(), KoinComponent {

    private val wallet: EudiWallet by inject()

    /**
     * Set by respond just before its result and by fail on first entry, so later back presses,
     * cancel taps or prompt errors cannot replace a result already set.
     */
    private var completed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the consent screen, which lists personal data, out of screenshots and
        // the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        try {
            // A null result means the intent carries no provider request; the throw sends control
            // to the catch block and so to fail.
            val request = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)
                ?: throw IllegalStateException("Missing platform request")
            // The allowlist JSON lets getOrigin decide whether the calling app may assert a web
            // origin; a null origin rejects the request.
            val allowlist = assets.open("dcapi-privileged-apps.json")
                .bufferedReader()
                .use { it.readText() }
            val origin = request.callingAppInfo.getOrigin(allowlist)
                ?: throw IllegalArgumentException("Missing authenticated origin")
            // single() throws unless there is exactly one option, so requests with several options
            // are rejected before the cast.
            val option = request.credentialOptions.single() as? GetDigitalCredentialOption
                ?: throw IllegalStateException("Not a digital request")
            // This one certificate from a raw resource is the only trust anchor passed to
            // DigitalRequest.parse, together with the origin.
            val trustedCa = resources.openRawResource(R.raw.openid4vp_dev_ca).use { input ->
                CertificateFactory.getInstance("X.509")
                    .generateCertificate(input) as X509Certificate
            }
            val requestInfo = DigitalRequest.parse(
                option.requestJson, origin, setOf(TrustAnchor(trustedCa, null)),
            )
            Log.i("EdimDCAPI", "Request validated: protocol=${requestInfo.protocol} encrypted=${requestInfo.encryptionKey != null}")
            // The parsed request data must hold a dcql_query object; a missing key throws a
            // JSONException, which ends in fail.
            val documentRequest = JSONObject(requestInfo.data)
            val query = documentRequest.getJSONObject("dcql_query")
            val requestedCredentials = query.getJSONArray("credentials")
            // Queries with no credentials or with more than four are rejected.
            require(requestedCredentials.length() in 1..4)
            // Maps each DCQL credential query id to the credential picked in the system selector.
            val selectedCredentials = mutableMapOf<String, SelectedCredential>()
            // The selector reports either a single entry, whose id is a JSON string, or a
            // credential set with per-credential metadata; both fill selectedCredentials.
            val selectedSet = request.selectedCredentialSet
            if (selectedSet == null) {
                val selectedId = request.selectedEntryId
                    ?: throw IllegalStateException("No credential selected")
                val selected = JSONObject(selectedId)
                // req_idx is read first, then provider_idx, with -1 as the default, so the entry
                // must point at request 0; for example {"provider_idx":0} passes, and an entry
                // with neither key gives -1 and fails.
                require(selected.optInt("req_idx", selected.optInt("provider_idx", -1)) == 0)
                // entry_id wins when present; otherwise id is required and a missing key throws.
                val registryId = if (selected.has("entry_id")) selected.getString("entry_id") else selected.getString("id")
                selectedCredentials[selected.getString("dcql_cred_id")] =
                    SelectedCredential(registryId, metadataClaims(selected))
            } else {
                // Only the part before the first ';' is compared, so an id such as "req:0;x"
                // passes and "req:1;x" fails.
                require(selectedSet.credentialSetId.substringBefore(';') == "req:0")
                selectedSet.credentials.forEach { credential ->
                    val metadata = JSONObject(credential.metadata ?: throw IllegalStateException("Missing selection metadata"))
                    // put returns the earlier value, so two picked credentials that name the same
                    // dcql_cred_id make the require fail.
                    require(
                        selectedCredentials.put(
                            metadata.getString("dcql_cred_id"),
                            SelectedCredential(credential.credentialId, metadataClaims(metadata)),
                        ) == null,
                    )
                }
            }
            val requestedIds = (0 until requestedCredentials.length()).map { index ->
                requestedCredentials.getJSONObject(index).getString("id")
            }
            // Repeated query ids are rejected, so every id names exactly one credential query.
            require(requestedIds.toSet().size == requestedIds.size)
            // With credential_sets, exactly one set is allowed, its required flag must be absent
            // or true, and it must have 1 to 15 options, each a list of distinct ids no longer
            // than the query list. Without credential_sets the only allowed combination is all
            // requested ids.
            val allowedSets = if (query.has("credential_sets")) {
                val credentialSets = query.getJSONArray("credential_sets")
                require(credentialSets.length() == 1)
                val set = credentialSets.getJSONObject(0)
                // The comparison matches only a JSON boolean true; the string "true" fails.
                if (set.has("required")) require(set.get("required") == true)
                val options = set.getJSONArray("options")
                require(options.length() in 1..15)
                (0 until options.length()).map { optionIndex ->
                    val ids = options.getJSONArray(optionIndex)
                    require(ids.length() in 1..requestedCredentials.length())
                    (0 until ids.length()).map { ids.getString(it) }.also { values ->
                        require(values.toSet().size == values.size)
                    }.toSet()
                }
            } else {
                listOf(requestedIds.toSet())
            }
            // The ids picked in the selector must be accepted by DigitalSelectionPolicy against
            // all requested ids and the allowed option sets.
            require(
                DigitalSelectionPolicy.accepts(
                    requestedIds.toSet(),
                    allowedSets,
                    selectedCredentials.keys,
                ),
            )
            // Wallet documents are keyed by RegistryDocumentId.fromWalletId so that selector
            // registry ids map back to them; associateBy keeps the last document when two map to
            // the same key.
            val selectedDocuments = wallet.getDocuments().filterIsInstance<IssuedDocument>()
                .associateBy { document ->
                    RegistryDocumentId.fromWalletId(document.id)
                }
            // Guards the per-query loop below against a repeated id as it walks the query list in
            // order.
            val seenQueryIds = mutableSetOf<String>()
            val selections = (0 until requestedCredentials.length()).mapNotNull { index ->
                val credential = requestedCredentials.getJSONObject(index)
                val queryId = credential.getString("id")
                require(seenQueryIds.add(queryId))
                // Queries the user did not pick produce no Selection and so no entry in the
                // response.
                if (queryId !in selectedCredentials) return@mapNotNull null
                // A query that asks for trusted_authorities or sets multiple to true rejects the
                // whole request, not just that query.
                require(!credential.has("trusted_authorities"))
                require(!credential.optBoolean("multiple", false))
                val selectedCredential = selectedCredentials[queryId] ?: return@mapNotNull null
                val doc = selectedDocuments[selectedCredential.registryId]
                    ?: throw IllegalStateException("Selected document is unavailable")
                // The document must be valid at the current instant; expired or not-yet-valid
                // documents reject the request.
                require(doc.isValidAt(Instant.now()))
                val selectedFormat = credential.getString("format")
                // Both SD-JWT format strings take this branch; any other format must be mso_mdoc.
                if (selectedFormat in setOf("dc+sd-jwt", "vc+sd-jwt")) {
                    val sdJwt = doc.data as? SdJwtVcData
                        ?: throw IllegalStateException("Selected format mismatch")
                    val allowedVcts = credential.getJSONObject("meta").getJSONArray("vct_values")
                    // The credential's vct must appear among the query's meta.vct_values.
                    require((0 until allowedVcts.length()).any { allowedVcts.getString(it) == sdJwt.format.vct })
                    val claims = credential.getJSONArray("claims")
                    require(claims.length() in 1..32)
                    // Every path in the credential's claim tree counts as disclosable, nested ones
                    // included, as built by collectPaths.
                    val disclosablePaths = mutableSetOf<List<String>>().also {
                        collectPaths(it, sdJwt.claims)
                    }
                    // Each claim path must have 1 to 8 segments, read as strings; a claim that
                    // filters on values is rejected.
                    val requestedClaims = (0 until claims.length()).map { index ->
                        val requested = claims.getJSONObject(index)
                        require(!requested.has("values"))
                        val path = requested.getJSONArray("path")
                        require(path.length() in 1..8)
                        // optString yields an empty string for a missing id, and takeIf turns
                        // blank ids into null.
                        DigitalClaimSelectionPolicy.Claim(
                            id = requested.optString("id").takeIf { it.isNotBlank() },
                            path = (0 until path.length()).map { path.getString(it) },
                        )
                    }
                    // claim_sets is optional; when present, each set becomes a list of claim ids.
                    val claimSets = credential.optJSONArray("claim_sets")
                        ?.let { sets -> (0 until sets.length()).map { index -> sets.getJSONArray(index).let { ids -> (0 until ids.length()).map(ids::getString) } } }
                    // Chooses the claims to disclose from the requested claims, the optional claim
                    // sets, the paths the selector reported (null when its metadata listed none)
                    // and the paths the credential holds.
                    val selectedClaims = DigitalClaimSelectionPolicy.select(
                        requestedClaims,
                        claimSets,
                        selectedCredential.claimPaths,
                        disclosablePaths,
                    )
                    val paths = selectedClaims.map { it.path }
                    // Builds the presentation now, so a failure here rejects the request before
                    // any consent or prompt; respond builds it again for the response.
                    DigitalSdJwt.presentation(sdJwt.sdJwtVc, paths)
                    // The SD-JWT selection leaves items empty and carries its paths in sdPaths,
                    // which respond uses to pick the SD-JWT branch.
                    Selection(queryId, doc, emptyList(), paths)
                } else {
                    // Formats other than the SD-JWT ones and mso_mdoc are rejected.
                    require(selectedFormat == "mso_mdoc")
                    val mdoc = doc.data as? MsoMdocData
                        ?: throw IllegalStateException("Selected format mismatch")
                    // The document's docType must equal meta.doctype_value exactly.
                    require(mdoc.format.docType ==
                        credential.getJSONObject("meta").getString("doctype_value"))
                    val claims = credential.getJSONArray("claims")
                    require(claims.length() in 1..32)
                    val requestedClaims = (0 until claims.length()).map { index ->
                        val requested = claims.getJSONObject(index)
                        require(!requested.has("values"))
                        val path = requested.getJSONArray("path")
                        // An mdoc claim path must be exactly [namespace, element identifier].
                        require(path.length() == 2)
                        DigitalClaimSelectionPolicy.Claim(
                            id = requested.optString("id").takeIf { it.isNotBlank() },
                            path = listOf(path.getString(0), path.getString(1)),
                        )
                    }
                    val claimSets = credential.optJSONArray("claim_sets")
                        ?.let { sets -> (0 until sets.length()).map { index -> sets.getJSONArray(index).let { ids -> (0 until ids.length()).map(ids::getString) } } }
                    val selectedClaims = DigitalClaimSelectionPolicy.select(
                        requestedClaims,
                        claimSets,
                        selectedCredential.claimPaths,
                        mdoc.claims.map { listOf(it.nameSpace, it.identifier) }.toSet(),
                    )
                    // Each chosen path becomes a data element: namespace first, identifier second.
                    val items = selectedClaims.map { MsoMdocItem(it.path[0], it.path[1]) }
                    Selection(queryId, doc, items)
                }
            }
            // Only counts are logged, never claim names or values.
            Log.i("EdimDCAPI", "Selection validated: documents=${selections.size} fields=${selections.sumOf { it.items.size + it.sdPaths.size }}")
            // When a credential set was picked and the protocol is openid4vp-v1-unsigned, no
            // consent screen is shown; the back callback makes leaving the prompt a failure. Every
            // other case shows consent first.
            if (request.selectedCredentialSet != null &&
                requestInfo.protocol == "openid4vp-v1-unsigned"
            ) {
                onBackPressedDispatcher.addCallback(
                    this,
                    object : OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() = fail()
                    },
                )
                authenticate { respond(requestInfo, selections) }
            } else {
                showConsent(origin, selections) { authenticate { respond(requestInfo, selections) } }
            }
        } catch (error: Exception) {
            // Logs only the exception class and the first stack frame inside the app's own
            // package, leaving out the message, which could echo request data.
            Log.w(
                "EdimDCAPI",
                "Presentation rejected: ${error::class.java.simpleName} at " +
                    error.stackTrace.firstOrNull { it.className.startsWith("lv.sollevel") },
            )
            fail()
        }
    }

    /**
     * claimPaths is null when the selector metadata had no claims list; the claim selection policy
     * receives it as given.
     */
    private data class SelectedCredential(
        val registryId: String,
        val claimPaths: List<List<String>>?,
    )

    /**
     * For example, {"claims":[["address","street"]]} gives [["address","street"]], and metadata
     * without claims gives null.
     */
    private fun metadataClaims(metadata: JSONObject): List<List<String>>? {
        if (!metadata.has("claims")) return null
        val claims = metadata.getJSONArray("claims")
        return (0 until claims.length()).map { index ->
            val path = claims.getJSONArray(index)
            (0 until path.length()).map(path::getString)
        }
    }

    /**
     * items holds mdoc data elements and sdPaths holds SD-JWT claim paths; the two branches of the
     * loop above each fill only one.
     */
    private data class Selection(
        val queryId: String,
        val doc: IssuedDocument,
        val items: List<MsoMdocItem>,
        val sdPaths: List<List<String>> = emptyList(),
    )

    /**
     * Depth-first walk that adds each claim's full path; a claim "address" with child "street"
     * adds ["address"] and ["address","street"].
     */
    private fun collectPaths(
        available: MutableSet<List<String>>,
        claims: List<SdJwtVcClaim>,
        parent: List<String> = emptyList(),
    ) {
        claims.forEach { claim ->
            val path = parent + claim.identifier
            available.add(path)
            collectPaths(available, claim.children, path)
        }
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, 16 dp becomes 44 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun gradientBackground(fillColor: Int, radiusDp: Int = 24) =
        GradientDrawable().apply {
            setColor(fillColor)
            cornerRadius = dp(radiusDp).toFloat()
        }

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
    }

    private fun label(
        ink: Int,
        value: String,
        size: Float,
        color: Int = ink,
        bold: Boolean = false,
    ) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(6), 0, dp(6))
    }

    /**
     * Adds a rounded panel that fills the parent's width and has a 16 dp bottom margin; body runs
     * with the new column as receiver.
     */
    private fun card(parent: LinearLayout, body: LinearLayout.() -> Unit) {
        parent.addView(
            column().apply {
                background = gradientBackground(Color.rgb(20, 39, 55))
                setPadding(dp(20), dp(16), dp(20), dp(16))
                body()
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(16) },
        )
    }

    /**
     * Builds the consent screen in code. approve runs only from the approve button; the cancel
     * button and the back press both call fail.
     */
    private fun showConsent(origin: String, selections: List<Selection>, approve: () -> Unit) {
        val ink = Color.rgb(234, 242, 249)
        val muted = Color.rgb(169, 188, 204)
        val accent = Color.rgb(112, 224, 205)
        val root = column().apply {
            setBackgroundColor(Color.rgb(8, 20, 32))
            setPadding(dp(24), dp(24), dp(24), dp(20))
            fitsSystemWindows = true
        }
        val content = column()
        val scroller = ScrollView(this).apply {
            isFillViewport = true
            addView(content)
        }
        // Zero height with weight 1 lets the scroller take the leftover space so the buttons below
        // always stay on screen.
        root.addView(scroller, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        content.apply {

            addView(label(ink, "NOBID  /  DATU KOPĪGOŠANA", 12f, accent, true))
            addView(label(ink, "Kopīgot dokumenta datus", 28f, ink, true))
            addView(label(ink, "Pārskati saņēmēju un datus pirms apstiprināšanas.", 16f, muted))

            card(this) {
                addView(label(ink, "SAŅĒMĒJS", 12f, accent, true))
                addView(label(ink, origin.removePrefix("https://"), 19f, ink, true))
            }

            selections.forEach { selection ->
                card(this) {
                    // The document type is the mdoc docType, or else the SD-JWT vct; the loop
                    // above only creates selections for these two data types.
                    val type = (selection.doc.data as? MsoMdocData)?.format?.docType
                        ?: (selection.doc.data as SdJwtVcData).format.vct
                    addView(label(ink, DigitalDisplayNames.document(type, selection.doc.name), 20f, ink, true))
                    addView(label(ink, "Kopīgojamie dati", 13f, muted))
                    (selection.items.map { it.elementIdentifier } +
                        selection.sdPaths.map { it.last() }).forEach { item ->
                        addView(label(ink, "•  ${DigitalDisplayNames.field(item)}", 17f, ink))
                    }
                }
            }
            addView(
                label(
                    ink,
                    "Tiks kopīgoti tikai norādītie dati. Šī darbība neveic maksājumu.",
                    14f,
                    muted,
                ),
            )
        }

        val approveButton = Button(this).apply {
            text = "Apstiprināt un kopīgot"
            isAllCaps = false
            textSize = 16f
            setTextColor(Color.rgb(8, 28, 36))
            background = gradientBackground(accent, 18)
            // Disabling the button on first tap stops a second tap from starting a second prompt
            // and response.
            setOnClickListener { isEnabled = false; approve() }
        }
        root.addView(
            approveButton,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(18)
                height = dp(58)
            },
        )

        val cancelButton = Button(this).apply {
            text = "Atcelt"
            isAllCaps = false
            textSize = 16f
            setTextColor(muted)
            background = gradientBackground(Color.TRANSPARENT)
            setOnClickListener { fail() }
        }
        root.addView(
            cancelButton,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply {
                topMargin = dp(8)
            },
        )
        // Without this callback a back press would close the activity without setting a credential
        // result.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) { override fun handleOnBackPressed() = fail() },
        )
        setContentView(root)
    }

    /**
     * action runs only after a successful authentication, and any exception it throws becomes
     * fail. An error or cancel also calls fail; failed attempts are not handled here, so the
     * prompt stays open for a retry.
     */
    private fun authenticate(action: () -> Unit) {
        val prompt = BiometricPrompt(
            this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    try {
                        action()
                    } catch (error: Exception) {
                        Log.w("EdimDCAPI", "Response failed: ${error::class.java.simpleName}")
                        fail()
                    }
                }

                override fun onAuthenticationError(code: Int, message: CharSequence) = fail()
            },
        )
        val strongBiometric = BiometricManager.Authenticators.BIOMETRIC_STRONG
        val builder = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Apstiprini datu nosūtīšanu")
        // When a strong biometric is available, only it is allowed and a cancel button is
        // required. Otherwise the device credential is also allowed, and no negative button is set
        // because BiometricPrompt rejects one alongside DEVICE_CREDENTIAL.
        if (BiometricManager.from(this).canAuthenticate(strongBiometric) ==
            BiometricManager.BIOMETRIC_SUCCESS
        ) {
            builder
                .setAllowedAuthenticators(strongBiometric)
                .setNegativeButtonText("Atcelt")
        } else {
            builder.setAllowedAuthenticators(
                strongBiometric or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
        }
        prompt.authenticate(builder.build())
    }

    private fun respond(request: DigitalRequest, selections: List<Selection>) {
        // Called before any key is used, so if it throws nothing is signed and the handler in
        // authenticate reports failure.
        request.ensureFresh()
        // The session transcript is built once and shared by all mdoc device responses below.
        val sessionTranscript = request.transcript()
        val responses = JSONObject()
        selections.forEach { selection ->
            if (selection.sdPaths.isNotEmpty()) {
                val sdJwt = selection.doc.data as SdJwtVcData
                val token = DigitalSdJwt.presentation(sdJwt.sdJwtVc, selection.sdPaths)
                // Binds the presentation to the request's origin and nonce. The signing callback
                // signs with the document's key using ES256, then converts the DER signature to
                // the 64-byte R||S form that JWS expects.
                val bound = DigitalSdJwt.bind(token, request.origin, request.nonce) { input ->
                    val signature = selection.doc.sign(
                        input,
                        Algorithm.ES256,
                        wallet.getDefaultKeyUnlockData(selection.doc.id),
                    ).getOrThrow()
                    ECDSA.transcodeSignatureToConcat(signature.toDer(), 64)
                }
                // Each query id maps to an array holding one presentation.
                responses.put(selection.queryId, JSONArray().put(bound))
                return@forEach
            }
            // Every requested element is mapped to false, one entry per item chosen earlier.
            val requested = RequestedDocument(
                selection.doc.id,
                selection.items.associateWith { false },
                null,
            )
            val disclosed = DisclosedDocument(
                selection.doc.id,
                selection.items,
                wallet.getDefaultKeyUnlockData(selection.doc.id),
            )
            // Generates a device response covering this one document; its bytes are sent
            // base64url-encoded without padding.
            val deviceResponse = ProcessedDeviceRequest(
                wallet.documentManager,
                sessionTranscript,
                RequestedDocuments(listOf(requested)),
            ).generateResponse(DisclosedDocuments(listOf(disclosed)), Algorithm.ES256).getOrThrow()
                as DeviceResponse
            responses.put(
                selection.queryId,
                JSONArray().put(
                    Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(deviceResponse.deviceResponseBytes),
                ),
            )
        }
        // The org.json map is re-parsed into the map type that request.response accepts; its
        // output is wrapped as the digital credential.
        val payload = request.response(
            JSONObjectUtils.parse(responses.toString()),
        )
        val response = JSONObject(payload)
        val resultIntent = Intent()
        PendingIntentHandler.setGetCredentialResponse(
            resultIntent,
            GetCredentialResponse(DigitalCredential(response.toString())),
        )
        Log.i("EdimDCAPI", "Response ready: protocol=${request.protocol} encrypted=${request.encryptionKey != null}")
        // completed is set before the result so that a later back press or prompt callback cannot
        // replace it through fail.
        completed = true
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Every failure returns RESULT_OK with an exception placed in the intent, and callers see the
     * same generic message whatever went wrong.
     */
    private fun fail() {
        if (completed) return
        completed = true
        val result = Intent()
        PendingIntentHandler.setGetCredentialException(
            result,
            GetCredentialUnknownException("EDIM presentation cancelled or unsupported request"),
        )
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}
