/*
 * Checks that DigitalRegistry.refresh registers the wallet's mdocs with the Credential Manager
 * registry, and that it skips registering again when the payload has not changed. Registration
 * finishes off the test thread, so the test polls RegistryManager.registered while pumping the
 * main looper. Every read and clear of that shared map is done under a lock on the map itself.
 */
package lv.sollevel.corelogic.dcapi

import android.os.Looper
import androidx.credentials.registry.provider.RegistryManager
import androidx.test.core.app.ApplicationProvider
import com.android.identity.securearea.software.SoftwareSecureArea
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import testsupport.TestMdocs

@RunWith(RobolectricTestRunner::class)
class DigitalRegistryTest {

    @Before
    fun setUp() {
        // The stand-in registry is process-wide: drop what earlier tests (the app's start) registered.
        synchronized(RegistryManager.registered) { RegistryManager.registered.clear() }
        // Koin holds only the application context here; refresh receives the documents directly.
        startKoin { androidContext(ApplicationProvider.getApplicationContext()) }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun theWalletsValidMdocsAreRegisteredWithTheirFieldsAndAnUnchangedPayloadIsNotRegisteredAgain() {
        val directory = Files.createTempDirectory("wallet").toFile()
        val documents = DocumentManagerImpl(directory, SoftwareSecureArea(directory))
        val pid = documents.createDocument(MsoMdocFormat(PID), "PID").let { unsigned ->
            documents.storeIssuedDocument(unsigned, TestMdocs.issuerSigned(PID, PID, unsigned.keyInfo.publicKey))
        }

        DigitalRegistry.refresh(listOf(pid))
        // Blocks until an entry appears under the registry id that waitForRegistration polls for,
        // and returns it.
        val registry = waitForRegistration()

        // The registered bytes are a JSON document whose credentials array holds one entry per
        // document; only one document is given here.
        val entry = JSONObject(String(registry.credentials)).getJSONArray("credentials").getJSONObject(0)
        assertEquals(RegistryDocumentId.fromWalletId(pid.id), entry.getString("id"))
        assertEquals(PID, entry.getString("doctype"))
        val fields = entry.getJSONArray("fields")
        // Field names are compared in order, so a change in field ordering fails this check.
        assertEquals(listOf("family_name", "age_over_18"), (0 until fields.length()).map { fields.getJSONObject(it).getString("name") })
        assertEquals("ERIKSSON", fields.getJSONObject(0).getString("value"))

        // The same documents again: the payload is unchanged, so nothing is registered.
        synchronized(RegistryManager.registered) { RegistryManager.registered.clear() }
        DigitalRegistry.refresh(listOf(pid))
        // This is a fixed wait rather than polling, because the expected outcome is that nothing
        // appears; it has to outlast the debounce for the empty map to mean anything.
        Thread.sleep(1_500)
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyMap<String, Any>(), synchronized(RegistryManager.registered) { RegistryManager.registered.toMap() })
    }

    /**
     * Registration runs on a background dispatcher after a short debounce; the first one in a
     * sandbox also loads the native graphics, which takes seconds on a loaded machine.
     */
    private fun waitForRegistration() = (1..400).firstNotNullOf {
        // At most 400 rounds of 50 ms, about 20 seconds in all; firstNotNullOf throws
        // NoSuchElementException if the key never appears.
        Thread.sleep(50)
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle()
        // Reads under the same lock that the tests use when they clear the map.
        synchronized(RegistryManager.registered) { RegistryManager.registered["edim-dcapi-v1"] }
    }

    private companion object {
        const val PID = "eu.europa.ec.eudi.pid.1"
    }
}
