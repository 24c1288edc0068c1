/*
 * Test helpers for chip reads. ChipIsoDep is a Robolectric shadow that hands every transceive to
 * the PassportChip held in its companion. readChip walks PassportPhotoIdActivity from its scan
 * button through MrzScanActivity's manual entry and feeds the scanner's result back. It then
 * confirms reader mode is on, sets the chip and presents a tag. The view helpers find views by
 * walking the window's view tree.
 */
package testsupport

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
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.time.Duration
import lv.taltavex.passportprobe.MrzScanActivity
import lv.taltavex.passportprobe.PassportPhotoIdActivity
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowIsoDep
import passportchip.PassportChip

/** The IsoDep of a presented tag talks to the chip stand-in; tests name it in their shadows. */
@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    /**
     * Every command goes to the chip in the companion; readChip sets it before the tag is
     * dispatched, and !! throws if it is still null.
     */
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = chip!!.transceive(data)

    companion object { var chip: PassportChip? = null }
}

/** Starts the activity, types [mrz] in its passport scanner, presents [chip] and waits for the read (unless not [shown]). */
fun readChip(controller: ActivityController<PassportPhotoIdActivity>, mrz: MRZInfo, chip: PassportChip, shown: Boolean = true): PassportPhotoIdActivity {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    // NFC is reported as present and enabled, so the activity can enter reader mode.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app)).apply { setEnabled(true) }
    val activity = controller.setup().get()
    activity.views<Button>().single { it.text == "Skenēt pasi" }.performClick()
    // The scan button starts MrzScanActivity for a result; its intent is reused both to build the
    // scanner and to return the result.
    val scan = shadowOf(activity).nextStartedActivityForResult

    MlKitContext.initializeIfNeeded(app)
    val scanner = Robolectric.buildActivity(MrzScanActivity::class.java, scan.intent).setup().get()
    scanner.views<Button>().single { it.text == "⌨" }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // The dialog fields get the MRZ document number, birth date and expiry in that order; zip
    // stops at the shorter of the two lists.
    dialog.window!!.decorView.tree().filterIsInstance<EditText>()
        .zip(listOf(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)).forEach { (field, text) -> field.setText(text) }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // The result is handed over between pause and resume, as Android does for an activity coming
    // back to the foreground.
    controller.pause()
    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
    controller.resume()
    // 500 ms of main-looper time lets the resumed activity finish turning on reader mode before
    // the assertion.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    assertTrue(adapter.isInReaderMode)

    ChipIsoDep.chip = chip
    // The mock tag has ISO_DEP as its only technology, so the activity can open IsoDep on it and
    // reach ChipIsoDep.
    adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
    val deadline = System.currentTimeMillis() + 60_000
    // Waits while the status still begins with "Nolasu" or "Pieliec". Each pass sleeps so the
    // read's thread can work and idles the main looper so status updates are applied; it gives up
    // after 60 s.
    while (shown && (activity.status().text.startsWith("Nolasu") || activity.status().text.startsWith("Pieliec"))) {
        check(System.currentTimeMillis() < deadline) { "chip read did not end" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return activity
}

/** The activity's status line. */
fun Activity.status(): TextView = views<TextView>().first { it !is Button }

/**
 * Button extends TextView, which is why status filters buttons out; views returns matches in tree
 * order.
 */
inline fun <reified T : View> Activity.views(): List<T> = window.decorView.tree().filterIsInstance<T>()

/**
 * Pre-order: each view comes before its children, and children come in index order.
 */
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())
