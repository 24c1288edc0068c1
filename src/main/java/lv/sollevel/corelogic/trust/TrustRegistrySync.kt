/*
 * Keeps the wallet's reader trust store in step with a signed trust snapshot: a verified cached
 * copy is applied at startup, and newer snapshots are fetched, verified, checked against rollback,
 * persisted and applied. Every apply rebuilds the store from the caller's base certificates plus
 * the snapshot's trusted readers, so a missing or rejected snapshot leaves only the base set. Sync
 * runs go through one scheduled executor and each run schedules its successor, so file writes
 * happen only on that thread.
 */
package lv.sollevel.corelogic.trust

import android.content.Context
import android.util.Log
import eu.europa.ec.eudi.wallet.EudiWallet
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import lv.sollevel.networklogic.di.onBackend
import okhttp3.HttpUrl.Companion.toHttpUrl

internal class TrustRegistrySync private constructor(
    context: Context,
    private val endpoint: String,
    private val verifier: TrustSnapshotVerifier
) {
    /**
     * Builds the endpoint from the fixed snapshot URL passed through onBackend and uses a default
     * verifier.
     */
    constructor(context: Context) : this(context, SNAPSHOT_ENDPOINT.toHttpUrl().onBackend().toString(), TrustSnapshotVerifier())
    private val storageDir = File(context.filesDir, "trust-registry")
    private val currentFile = File(storageDir, "current.jws.json")
    private val previousFile = File(storageDir, "previous.jws.json")
    /**
     * One daemon thread serialises every sync, so synchronize and persist never run concurrently.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "wallet-trust-sync").apply { isDaemon = true }
    }

    fun applyCachedAndStart(wallet: EudiWallet, baseCertificates: List<X509Certificate>) {
        val cacheApplied = applyCached(wallet, baseCertificates)
        val initialSync = executor.submit<Boolean> {
            val synced = synchronize(wallet, baseCertificates)
            scheduleNext(wallet, baseCertificates, synced)
            synced
        }
        // With no usable cache the caller blocks up to 4 seconds for the first sync; a timeout or
        // error is only logged, and the submitted sync keeps running in the background.
        if (!cacheApplied) {
            runCatching {
                initialSync.get(INITIAL_SYNC_WAIT_SECONDS, TimeUnit.SECONDS)
            }.onFailure { error ->
                Log.w(TAG, "Initial trust sync did not finish before startup: ${error.message}")
            }
        }
    }

    internal fun applyCached(
        wallet: EudiWallet,
        baseCertificates: List<X509Certificate>
    ): Boolean {
        // The cached file is verified against the current time; any failure is logged and treated
        // as no snapshot.
        val snapshot = currentFile.takeIf(File::isFile)?.let { file ->
            runCatching { verifier.verify(file.readText(Charsets.UTF_8), Instant.now()) }
                .onFailure { error ->
                    Log.w(TAG, "Cached trust snapshot rejected: ${error.message}")
                }
                .getOrNull()
        }
        // The store is set even when the snapshot is null, leaving the base certificates only.
        apply(wallet, baseCertificates, snapshot)
        Log.i(TAG, "Startup cache applied=${snapshot != null} version=${snapshot?.version ?: 0L} pins=${snapshot?.trustedReaders?.size ?: 0}")
        return snapshot != null
    }

    private fun synchronize(
        wallet: EudiWallet,
        baseCertificates: List<X509Certificate>
    ): Boolean = runCatching {
        val candidateJson = fetch()
        val candidate = verifier.verify(candidateJson, Instant.now())
        // The stored copy is verified with a third argument of false, unlike the startup check; if
        // it still fails, the candidate is accepted without a version comparison.
        val current = currentFile.takeIf(File::isFile)?.let { file ->
            runCatching { verifier.verify(file.readText(Charsets.UTF_8), Instant.now(), false) }
                .onFailure { error ->
                    Log.w(TAG, "Cached trust rollback baseline rejected: ${error.message}")
                }
                .getOrNull()
        }
        // A rollback or same-version content change throws here and drops into the fallback below.
        TrustSnapshotAcceptance.requireForwardOnly(candidate, current)
        // Only a strictly newer version is written: stored v7 with candidate v7 of equal hash is
        // applied but not rewritten, while candidate v8 replaces the file.
        if (current == null || candidate.version > current.version) {
            persist(candidateJson)
        }
        apply(wallet, baseCertificates, candidate)
        Log.i(TAG, "Applied trust snapshot v${candidate.version} with ${candidate.trustedReaders.size} active reader(s)")
        true
    }.getOrElse { error ->
        val fallback = currentFile.takeIf(File::isFile)?.let { file ->
            runCatching { verifier.verify(file.readText(Charsets.UTF_8), Instant.now()) }.getOrNull()
        }
        // Any failure, whether network, verification, rollback or write, reapplies the stored file
        // if it still verifies now, otherwise only the base certificates.
        apply(wallet, baseCertificates, fallback)
        Log.w(TAG, "Trust registry sync failed safely: ${error.message}")
        false
    }

    private fun scheduleNext(
        wallet: EudiWallet,
        baseCertificates: List<X509Certificate>,
        previousSucceeded: Boolean
    ) {
        // After success the next run is 6 × 60 = 360 minutes away; after failure, 5 minutes.
        val delay = if (previousSucceeded) REFRESH_HOURS * 60L else RETRY_MINUTES
        // Each run schedules the next from within the executor, forming a chain rather than a
        // fixed-rate timer.
        executor.schedule({
            val nextSucceeded = synchronize(wallet, baseCertificates)
            scheduleNext(wallet, baseCertificates, nextSucceeded)
        }, delay, TimeUnit.MINUTES)
    }

    private fun apply(
        wallet: EudiWallet,
        baseCertificates: List<X509Certificate>,
        snapshot: VerifiedTrustSnapshot?
    ) {
        val snapshotCertificates = snapshot.orEmptyCertificates()
        // Duplicates are detected by the SHA-256 fingerprint of the encoded certificate.
        val combined = (baseCertificates + snapshotCertificates)
            .distinctBy { certificate ->
                MessageDigest.getInstance("SHA-256")
                    .digest(certificate.encoded)
                    .joinToString(separator = "") { byte -> "%02x".format(byte) }
            }
        // Snapshot certificates are passed twice: merged with the base set, and on their own.
        wallet.setReaderTrustStore(
            SnapshotPinnedReaderTrustStore(combined, snapshotCertificates)
        )
    }

    private fun fetch(): String {
        // A timestamp query parameter bypasses intermediate caches.
        val separator = if (endpoint.contains('?')) '&' else '?'
        val url = URL("$endpoint${separator}_=${System.currentTimeMillis()}")
        return (url.openConnection() as HttpURLConnection).run {
            try {
                connectTimeout = 15_000
                readTimeout = 15_000
                // With redirects off, a 3xx response fails the status check below.
                instanceFollowRedirects = false
                useCaches = false
                defaultUseCaches = false
                setRequestProperty("Cache-Control", "no-cache, no-store")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("Accept", "application/jose+json")
                // A non-200 status throws with the code in its message, which synchronize turns
                // into the fallback path.
                require(responseCode == HttpURLConnection.HTTP_OK) {
                    "snapshot_http_$responseCode"
                }
                inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The 4 MiB cap (4,194,304 bytes) is checked before each write: 4,190,000
                        // buffered plus an 8,192-byte read aborts.
                        require(output.size() + read <= MAX_RESPONSE_BYTES) { "snapshot_too_large" }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray().toString(Charsets.UTF_8)
                }
            } finally {
                // Runs on success and on every throw, releasing the connection either way.
                disconnect()
            }
        }
    }

    private fun persist(candidateJson: String) {
        storageDir.mkdirs()
        if (currentFile.isFile) {
            // The outgoing current snapshot is kept as the previous copy before it is replaced.
            currentFile.copyTo(previousFile, overwrite = true)
        }
        val temporary = File(storageDir, ".current.${System.nanoTime()}.tmp")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(candidateJson.toByteArray(Charsets.UTF_8))
                output.flush()
                // Data is synced to disk before the rename, so the current file never holds a
                // partial write.
                output.fd.sync()
            }
            // renameTo reports failure through false, which check turns into an exception.
            check(temporary.renameTo(currentFile)) { "snapshot_atomic_replace_failed" }
        } finally {
            // After a successful rename the temporary file is gone; this only removes leftovers
            // from a failed attempt.
            if (temporary.exists()) {
                temporary.delete()
            }
        }
    }

    private fun VerifiedTrustSnapshot?.orEmptyCertificates(): List<X509Certificate> =
        this?.trustedReaders ?: emptyList()

    companion object {
        private const val TAG = "TrustRegistrySync"
        private const val SNAPSHOT_ENDPOINT =
            "https://trust-registry.example/v1/snapshots/current"
        private const val REFRESH_HOURS = 6L
        private const val RETRY_MINUTES = 5L
        private const val INITIAL_SYNC_WAIT_SECONDS = 4L
        private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024
    }
}
