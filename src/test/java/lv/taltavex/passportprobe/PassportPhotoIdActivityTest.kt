/*
 * Runs PassportPhotoIdActivity against a PassportChip built from mrz, with the ChipIsoDep shadow
 * passing each IsoDep command to that chip. readChip registers listener with PassportPhotoIdBridge
 * and then drives the activity through MRZ entry and a tag read. The listener records the evidence
 * given to onVerified and completes it with success; it also records the reasons given to
 * onCancelled. Tests assert on these lists and on the views, and clear removes the listener after
 * each test.
 */
package lv.taltavex.passportprobe

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import net.sf.scuba.data.Gender
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import passportchip.PassportChip
import testsupport.ChipIsoDep
import testsupport.readChip
import testsupport.status
import testsupport.views

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipIsoDep::class])
class PassportPhotoIdActivityTest {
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

    private fun readChip(chip: PassportChip, shown: Boolean = true): PassportPhotoIdActivity {
        PassportPhotoIdBridge.register(listener)
        return readChip(Robolectric.buildActivity(PassportPhotoIdActivity::class.java), mrz, chip, shown)
    }

    @Test
    fun typedPassportMrzAndChipGiveThePortraitAndHandSignedEvidenceToTheWallet() {
        val activity = readChip(PassportChip(mrz))

        // The portrait is found by its content description and must show a loaded drawable.
        val portrait = activity.views<ImageView>().single { it.contentDescription == "Dokumenta portrets" }
        assertEquals(View.VISIBLE, portrait.visibility)
        assertNotNull(portrait.drawable)
        activity.views<Button>().single { it.text == "Izveidot PhotoID" }.performClick()
        // The work behind the click finishes on the main looper, so the looper is idled before the
        // evidence is read.
        shadowOf(Looper.getMainLooper()).idle()

        val evidence = delivered.single()
        assertEquals("LV1234567", DG1File(ByteArrayInputStream(evidence.dg1)).mrzInfo.documentNumber)
        val hashes = SODFile(ByteArrayInputStream(evidence.sod)).dataGroupHashes
        // Key 2 of the SOD's data group hashes belongs to DG2. Its SHA-256 must equal the
        // delivered DG2 bytes, so the portrait data matches what the SOD covers.
        assertArrayEquals(hashes[2], MessageDigest.getInstance("SHA-256").digest(evidence.dg2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chipSignedUnderAnUnknownCscaDeliversNothingAndBackThenCancels() {
        // A chip signed under a CSCA the app doesn't know fails the read, and nothing is
        // delivered.
        val activity = readChip(PassportChip(mrz, PassportChip.Csca.unknown()))

        assertEquals("Neizdevās nolasīt. Skenē dokumentu vēlreiz.", activity.status().text)
        activity.onBackPressed() // resets the flow on screen
        assertEquals(emptyList<String>(), cancelled)
        activity.onBackPressed()
        // Only the second back press reaches the listener, with the reason "cancelled".
        assertEquals(listOf("cancelled"), cancelled)
        assertTrue(delivered.isEmpty())
    }

    @Test
    fun aReadThatEndsAfterTheUserRescansShowsNothing() {
        val activity = readChip(PassportChip(mrz), shown = false)
        // busy is private, so it is read by reflection; while it is true, the chip read is still
        // running on another thread.
        val busy = PassportPhotoIdActivity::class.java.getDeclaredField("busy").apply { isAccessible = true }.get(activity) as AtomicBoolean
        while (busy.get()) Thread.sleep(20) // the read has ended; its answer waits on the main thread

        activity.views<Button>().single { it.text == "Skenēt no jauna" }.performClick()
        // The rescan happens first and the idle only afterwards, so the pending read result runs
        // after the reset. It must not bring back the portrait, the PhotoID button or the status
        // line.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.GONE, activity.views<ImageView>().single { it.contentDescription == "Dokumenta portrets" }.visibility)
        assertEquals(View.GONE, activity.views<Button>().single { it.text == "Izveidot PhotoID" }.visibility)
        assertEquals(View.GONE, activity.status().visibility)
    }

    @Test
    fun evidenceMissingADataGroupIsRefusedAndTheWaitingListenerStillHearsTheCancel() {
        PassportPhotoIdBridge.register(listener)
        // This result has DG1 and SOD but no DG2.
        val incomplete = PassportReader.Result().apply { dg1 = byteArrayOf(1); sod = byteArrayOf(2) }

        // deliver refuses the result and returns false, yet the listener stays registered, since
        // the cancel below still reaches it.
        assertFalse(PassportPhotoIdBridge.deliver(incomplete) { _, _ -> })
        PassportPhotoIdBridge.cancel("cancelled")

        assertEquals(listOf("cancelled"), cancelled)
        assertTrue(delivered.isEmpty())
    }
}
