/*
 * Publishes the wallet's currently valid mdoc and SD-JWT VC documents to the Android credential
 * registry so that digital-credential requests can be matched against them. Callers pass document
 * lists to refresh, and a single background coroutine debounces them and runs register on the
 * newest list only. register turns each document into an entry with display names, a subtitle and
 * an icon taken from a portrait claim when one decodes. It bundles the entries with a WebAssembly
 * matcher read from the app assets and submits them. A SHA-256 payload hash and timestamps kept in
 * shared preferences suppress resubmission of unchanged data and delay retries after the provider
 * rejects an update.
 */
package lv.sollevel.corelogic.dcapi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.util.Log
import androidx.credentials.registry.digitalcredentials.mdoc.MdocEntry
import androidx.credentials.registry.digitalcredentials.mdoc.MdocField
import androidx.credentials.registry.digitalcredentials.openid4vp.OpenId4VpRegistry
import androidx.credentials.registry.digitalcredentials.sdjwt.SdJwtClaim
import androidx.credentials.registry.digitalcredentials.sdjwt.SdJwtEntry
import androidx.credentials.registry.provider.RegisterCredentialsUnknownException
import androidx.credentials.registry.provider.RegistryManager
import androidx.credentials.registry.provider.digitalcredentials.DigitalCredentialEntry
import androidx.credentials.registry.provider.digitalcredentials.VerificationEntryDisplayProperties
import androidx.credentials.registry.provider.digitalcredentials.VerificationFieldDisplayProperties
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcClaim
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

object DigitalRegistry : KoinComponent {
    /**
     * Mixed into the payload hash as well as passed to the registry, so changing it forces a new
     * registration even when the documents are unchanged.
     */
    private const val REGISTRY_ID = "edim-dcapi-v1"
    private const val REGISTRY_PREFERENCES = "edim_dcapi_registry"
    private const val KEY_SUCCESSFUL_PAYLOAD_HASH = "successful_payload_hash"
    private const val KEY_SUCCESSFUL_AT_MS = "successful_at_ms"
    private const val KEY_RETRY_AFTER_MS = "retry_after_ms"
    /**
     * Six hours (21,600,000 ms) after a provider rejection before another attempt; twenty-four
     * hours (86,400,000 ms) before an identical payload that was registered in an earlier process
     * is submitted again.
     */
    private const val PROVIDER_FAILURE_COOLDOWN_MS = 6 * 60 * 60 * 1000L
    private const val SUCCESS_REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000L
    /**
     * Bounds for portrait decoding: 4 MiB of encoded bytes and 16 million pixels, checked before
     * any full decode.
     */
    private const val MAX_PORTRAIT_BYTES = 4 * 1024 * 1024
    private const val MAX_PORTRAIT_PIXELS = 16_000_000L
    private const val REFRESH_DEBOUNCE_MS = 500L

    private val context: Context by inject()
    /**
     * SupervisorJob keeps the consumer coroutine alive if a child fails, and IO suits the asset
     * reads and preference writes done in register.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so a send never waits and only the newest unread list is kept.
     */
    private val updates = Channel<List<IssuedDocument>>(Channel.CONFLATED)
    /**
     * Written and read only from the single consumer coroutine, so register calls never run
     * concurrently against it; it lasts only for the process.
     */
    private var lastSuccessfulPayloadHash: String? = null

    init {
        scope.launch {
            for (received in updates) {
                // Debounce: for example, if refresh is called with A, B and C within 500 ms, the
                // loop takes A, waits, then finds C, because conflation already dropped B, and
                // registers C alone.
                delay(REFRESH_DEBOUNCE_MS)
                // Only the most recent pending document list is registered.
                var latest = received
                while (true) {
                    latest = updates.tryReceive().getOrNull() ?: break
                }
                register(latest)
            }
        }
    }

    fun refresh(documents: List<IssuedDocument>) {
        // The copy keeps later changes to the caller's list from reaching the queued value.
        updates.trySend(documents.toList())
    }

    private suspend fun register(documents: List<IssuedDocument>) {
        try {
            // Documents not valid at this moment are left out, so an expired credential drops out
            // of the registry on the next refresh.
            val supported = documents.filter { document ->
                (document.data is MsoMdocData || document.data is SdJwtVcData) &&
                    document.isValidAt(Instant.now())
            }
            // 64x64 app-icon bitmap used for any entry whose portrait is missing or fails to
            // decode.
            val icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply {
                val appIcon = context.packageManager.getApplicationIcon(context.applicationInfo)
                appIcon.setBounds(0, 0, 64, 64)
                appIcon.draw(Canvas(this))
            }
            var skipped = 0
            // A failing document is counted and logged without aborting the others, except for
            // cancellation, which logFailure rethrows.
            val entries = supported.mapNotNull { document ->
                try {
                    buildEntry(document, icon)
                } catch (error: Exception) {
                    skipped++
                    logFailure("entry", error)
                    null
                }
            }
            val payload = OpenId4VpRegistry(
                entries,
                REGISTRY_ID,
                supportedAlgorithms = listOf("openid4vp-v1-unsigned", "openid4vp-v1-signed"),
            )
            // The matcher bytes are hashed together with the credentials, so a changed asset also
            // forces re-registration.
            val matcher = context.assets.open("openid4vp1_0.wasm").use { it.readBytes() }
            val registry = EdimMatcherRegistry(payload.credentials, matcher)
            val payloadHash = payloadHash(payload.credentials, matcher)
            val registryPreferences = context.getSharedPreferences(REGISTRY_PREFERENCES, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // Checked before any hash comparison, so during a cooldown nothing is submitted, even
            // a changed payload.
            val cooldownUntil = registryPreferences.getLong(KEY_RETRY_AFTER_MS, 0L)
            if (now < cooldownUntil) {
                Log.w(
                    "EdimDCAPI",
                    "Registry update suppressed; recovery=persistent_cooldown; retryInMs=${cooldownUntil - now}",
                )
                return
            }
            val persistedPayloadHash = registryPreferences.getString(KEY_SUCCESSFUL_PAYLOAD_HASH, null)
            val lastSuccessAt = registryPreferences.getLong(KEY_SUCCESSFUL_AT_MS, 0L)
            // An in-process match always skips; a match with the persisted hash skips only within
            // 24 hours of that success, so a fresh process re-registers identical data once a day.
            if (payloadHash == lastSuccessfulPayloadHash || (
                payloadHash == persistedPayloadHash &&
                    now - lastSuccessAt < SUCCESS_REFRESH_INTERVAL_MS
            )) {
                Log.i("EdimDCAPI", "Registry unchanged; update skipped; entries=${entries.size}")
                lastSuccessfulPayloadHash = payloadHash
                return
            }
            val formats = supported.joinToString(",") { document ->
                when (val data = document.data) {
                    is MsoMdocData -> "mdoc:${data.format.docType}"
                    is SdJwtVcData -> "sdjwt:${data.format.vct}"
                    else -> "unsupported"
                }
            }
            Log.i(
                "EdimDCAPI",
                "Registry payload prepared: entries=${entries.size}; credentialsBytes=${payload.credentials.size}; " +
                    "matcherBytes=${matcher.size}; formats=$formats",
            )
            try {
                RegistryManager.create(context).registerCredentials(registry)
            } catch (rejected: RegisterCredentialsUnknownException) {
                // Takes the first standalone number of one to four digits in the provider message
                // as the status, or "unknown" when there is none.
                val status = Regex("\\b\\d{1,4}\\b").find(rejected.message ?: "")?.value ?: "unknown"
                registryPreferences.edit()
                    .putLong(KEY_RETRY_AFTER_MS, now + PROVIDER_FAILURE_COOLDOWN_MS)
                    .apply()
                Log.w(
                    "EdimDCAPI",
                    "Registry provider rejected update; status=$status; recovery=persistent_cooldown; " +
                        "retryInMs=$PROVIDER_FAILURE_COOLDOWN_MS; attempts=1",
                )
                return
            }
            // The retry key is removed on success, so a later rejection starts a new full cooldown
            // instead of an old one lingering.
            lastSuccessfulPayloadHash = payloadHash
            registryPreferences.edit()
                .putString(KEY_SUCCESSFUL_PAYLOAD_HASH, payloadHash)
                .putLong(KEY_SUCCESSFUL_AT_MS, now)
                .remove(KEY_RETRY_AFTER_MS)
                .apply()
            Log.i(
                "EdimDCAPI",
                "Registry updated: ${entries.size} documents; skipped=$skipped; source=${documents.size}; " +
                    "validSupported=${supported.size}; matcher=elpaso-signed-7a9752b7; protocols=unsigned,signed",
            )
        } catch (error: Exception) {
            logFailure("register", error)
        }
    }

    /**
     * Builds one entry per document; the else branch cannot be reached from register, which passes
     * only mdoc and SD-JWT VC documents.
     */
    private fun buildEntry(document: IssuedDocument, icon: Bitmap): DigitalCredentialEntry =
        when (val data = document.data) {
            is MsoMdocData -> run {
                // associate keeps the last value for a repeated identifier across namespaces,
                // while the field list below keeps the first claim per namespace and identifier
                // pair.
                val values = data.claims.associate { it.identifier to it.value }
                val fields = data.claims
                    .distinctBy { it.nameSpace to it.identifier }
                    .map { claim ->
                        MdocField(
                            namespace = claim.nameSpace,
                            name = claim.identifier,
                            resultSetKey = DigitalDisplayNames.registryValue(claim.identifier, claim.value),
                            displayProperties = setOf(
                                VerificationFieldDisplayProperties(
                                    displayName = DigitalDisplayNames.field(
                                        claim.identifier,
                                        data.format.docType,
                                    ),
                                    displayValue = DigitalDisplayNames.displayValue(claim.identifier, claim.value),
                                ),
                            ),
                        )
                    }
                MdocEntry(
                    docType = data.format.docType,
                    fields = fields,
                    displayProperties = setOf(
                        VerificationEntryDisplayProperties(
                            displayName = DigitalDisplayNames.document(data.format.docType, document.name),
                            displaySubtitle = DigitalDisplayNames.entrySubtitle(data.format.docType, values),
                            icon = entryIcon(values, icon),
                        ),
                    ),
                    matcherResultSetKey = RegistryDocumentId.fromWalletId(document.id),
                )
            }
            is SdJwtVcData -> run {
                // Nested claims are flattened so the subtitle and portrait lookups also see values
                // below the top level.
                val values = sdJwtValues(data.claims)
                SdJwtEntry(
                    verifiableCredentialType = data.format.vct,
                    claims = sdJwtFields(data, data.claims),
                    displayProperties = setOf(
                        VerificationEntryDisplayProperties(
                            displayName = DigitalDisplayNames.document(data.format.vct, document.name) + " (SD-JWT)",
                            displaySubtitle = DigitalDisplayNames.entrySubtitle(data.format.vct, values),
                            icon = entryIcon(values, icon),
                        ),
                    ),
                    matcherResultSetKey = RegistryDocumentId.fromWalletId(document.id),
                )
            }
            else -> throw IllegalArgumentException("Failed requirement.")
        }

    /**
     * Returns a 128x128 portrait icon on white, or the fallback whenever the value is absent, too
     * large, undecodable or decoding throws.
     */
    private fun entryIcon(values: Map<String, Any?>, fallback: Bitmap): Bitmap {
        return try {
        val raw = DigitalDisplayNames.portraitValue(values)
        val bytes = when (raw) {
            is ByteArray -> raw.takeIf { it.size in 4..MAX_PORTRAIT_BYTES }
            is String -> raw.takeIf { value -> value.length <= 8 * 1024 * 1024 }?.let { value ->
                Base64.decode(
                    value.substringAfter("base64,", value).replace('-', '+').replace('_', '/'),
                    Base64.DEFAULT,
                ).takeIf { it.size in 4..MAX_PORTRAIT_BYTES }
            }
            else -> null
        } ?: return fallback
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, this fills only outWidth and outHeight; unreadable data
        // leaves them non-positive, which sends control to the fallback.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
            bounds.outWidth.toLong() * bounds.outHeight > MAX_PORTRAIT_PIXELS
        ) return fallback
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Halves the decode size until both sides are at most 256: for 1200x900 the sample size
        // goes 1, 2, 4, 8, giving about 150x112.
        while (bounds.outWidth / options.inSampleSize > 256 ||
            bounds.outHeight / options.inSampleSize > 256
        ) {
            options.inSampleSize *= 2
        }
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: return fallback
        // Fit inside the square keeping the aspect ratio: 150x112 gives scale min(0.853, 1.143) =
        // 0.853, so 128x95, drawn 16 px down.
        val scale = minOf(ICON_SIZE.toFloat() / source.width, ICON_SIZE.toFloat() / source.height)
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(source, width, height, true)
        // createScaledBitmap can return the source itself when no resize is needed, so the source
        // is recycled only when it differs.
        if (scaled != source) source.recycle()
        Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888).also { output ->
            Canvas(output).apply {
                drawColor(Color.WHITE)
                drawBitmap(
                    scaled,
                    ((ICON_SIZE - width) / 2).toFloat(),
                    ((ICON_SIZE - height) / 2).toFloat(),
                    null,
                )
            }
            scaled.recycle()
        }
    } catch (_: Exception) {
        fallback
    } catch (_: LinkageError) {
        fallback
    }
    }

    /**
     * Depth-first: each claim yields its own entry followed by its children, with paths extended
     * from the parent, so address with child street yields ["address"] and ["address", "street"].
     */
    private fun sdJwtFields(
        data: SdJwtVcData,
        claims: List<SdJwtVcClaim>,
        parent: List<String> = emptyList(),
    ): List<SdJwtClaim> = claims.flatMap { claim ->
        val path = parent + claim.identifier
        listOf(
            SdJwtClaim(
                path = path,
                resultSetKey = DigitalDisplayNames.registryValue(claim.identifier, claim.value),
                displayProperties = setOf(
                    VerificationFieldDisplayProperties(
                        displayName = DigitalDisplayNames.field(claim.identifier, data.format.vct),
                        displayValue = DigitalDisplayNames.displayValue(claim.identifier, claim.value),
                    ),
                ),
                selectivelyDisclosable = claim.selectivelyDisclosable,
            ),
        ) + sdJwtFields(data, claim.children, path)
    }

    private fun sdJwtValues(claims: List<SdJwtVcClaim>): Map<String, Any?> =
        buildMap { collectSdJwtValues(claims) }

    /**
     * putIfAbsent keeps the first value met in depth-first pre-order, so a nested identifier seen
     * earlier wins over a later top-level one with the same name.
     */
    private fun MutableMap<String, Any?>.collectSdJwtValues(claims: List<SdJwtVcClaim>) {
        claims.forEach { claim ->
            putIfAbsent(claim.identifier, claim.value)
            collectSdJwtValues(claim.children)
        }
    }

    /**
     * Produces 64 lowercase hex characters of SHA-256 over the registry id, credentials and
     * matcher concatenated in that order.
     */
    private fun payloadHash(credentials: ByteArray, matcher: ByteArray): String = MessageDigest
        .getInstance("SHA-256")
        .apply {
            update(REGISTRY_ID.toByteArray(Charsets.UTF_8))
            update(credentials)
            update(matcher)
        }
        .digest()
        .joinToString("") { "%02x".format(it) }

    private fun logFailure(stage: String, error: Exception) {
        // Rethrowing cancellation lets it leave both the per-entry catch and the outer catch in
        // register, so a cancelled coroutine stops instead of logging and continuing.
        if (error is CancellationException) throw error
        // Logs only the exception type and the top five stack frames, not its message.
        val location = error.stackTrace.take(5).joinToString(" <- ") {
            "${it.className}.${it.methodName}:${it.lineNumber}"
        }
        Log.w(
            "EdimDCAPI",
            "Registry unavailable: stage=$stage ${error.javaClass.simpleName} at $location",
        )
    }

    /**
     * Portrait icons are 128 pixels square, while the app-icon fallback stays 64 pixels.
     */
    private const val ICON_SIZE = 128
}
