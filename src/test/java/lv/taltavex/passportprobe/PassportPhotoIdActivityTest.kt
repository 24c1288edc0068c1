package lv.taltavex.passportprobe

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.time.Duration
import net.sf.scuba.data.Gender
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowIsoDep
import passportchip.PassportChip

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PassportPhotoIdActivityTest.ChipIsoDep::class])
class PassportPhotoIdActivityTest {
    /** The IsoDep of a presented tag talks to the chip stand-in. */
    @Implements(IsoDep::class)
    class ChipIsoDep : ShadowIsoDep() {
        @Implementation
        public override fun transceive(data: ByteArray): ByteArray = chip!!.transceive(data)

        companion object { var chip: PassportChip? = null }
    }

    private val mrz = MRZInfo("P", "LVA", "PARAUDZINA", "ANNA", "LV1234567", "LVA", "900115", Gender.FEMALE, "310115", "15019012345")
    private val delivered = mutableListOf<PassportPhotoIdBridge.Evidence>()
    private val cancelled = mutableListOf<String>()
    private val listener = object : PassportPhotoIdBridge.Listener {
        override fun onVerified(evidence: PassportPhotoIdBridge.Evidence, completion: PassportPhotoIdBridge.Completion) {
            delivered += evidence
            completion.complete(true, "ok")
        }
        override fun onCancelled(reason: String) { cancelled += reason }
    }

    @After
    fun clear() = PassportPhotoIdBridge.clear(listener)

    @Test
    fun typedPassportMrzAndChipGiveThePortraitAndHandSignedEvidenceToTheWallet() {
        val activity = readChip(PassportChip(mrz))

        val portrait = activity.views<ImageView>().single { it.contentDescription == "Dokumenta portrets" }
        assertEquals(View.VISIBLE, portrait.visibility)
        assertNotNull(portrait.drawable)
        activity.views<Button>().single { it.text == "Izveidot PhotoID" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val evidence = delivered.single()
        assertEquals("LV1234567", DG1File(ByteArrayInputStream(evidence.dg1)).mrzInfo.documentNumber)
        val hashes = SODFile(ByteArrayInputStream(evidence.sod)).dataGroupHashes
        assertArrayEquals(hashes[2], MessageDigest.getInstance("SHA-256").digest(evidence.dg2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chipSignedUnderAnUnknownCscaDeliversNothingAndBackThenCancels() {
        val activity = readChip(PassportChip(mrz, PassportChip.Csca.unknown()))

        assertEquals("Neizdevās nolasīt. Skenē dokumentu vēlreiz.", activity.status().text)
        activity.onBackPressed() // resets the flow on screen
        assertEquals(emptyList<String>(), cancelled)
        activity.onBackPressed()
        assertEquals(listOf("cancelled"), cancelled)
        assertTrue(delivered.isEmpty())
    }

    /** Registers the listener, types the MRZ in the scanner, presents the chip and waits for the read. */
    private fun readChip(chip: PassportChip): PassportPhotoIdActivity {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        PassportPhotoIdBridge.register(listener)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app)).apply { setEnabled(true) }
        val controller = Robolectric.buildActivity(PassportPhotoIdActivity::class.java).setup()
        val activity = controller.get()
        activity.views<Button>().single { it.text == "Skenēt pasi" }.performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult

        MlKitContext.initializeIfNeeded(app)
        val scanner = Robolectric.buildActivity(MrzScanActivity::class.java, scan.intent).setup().get()
        scanner.views<Button>().single { it.text == "⌨" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.tree().filterIsInstance<EditText>()
            .zip(listOf(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)).forEach { (field, text) -> field.setText(text) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        controller.pause()
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(adapter.isInReaderMode)

        ChipIsoDep.chip = chip
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
        val deadline = System.currentTimeMillis() + 60_000
        while (activity.status().text.startsWith("Nolasu") || activity.status().text.startsWith("Pieliec")) {
            check(System.currentTimeMillis() < deadline) { "chip read did not end" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    private fun Activity.status(): TextView = views<TextView>().first { it !is Button }

    private inline fun <reified T : View> Activity.views(): List<T> = window.decorView.tree().filterIsInstance<T>()

    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())
}
