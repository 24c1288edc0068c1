/*
 * Drives MrzScanActivity in passport mode through its manual-entry dialog. The keyboard button
 * opens an AlertDialog with text fields, and the positive button validates them. When they are
 * valid, the activity finishes with RESULT_OK and returns the mode, document number, birth date
 * and expiry as string extras.
 */
package lv.taltavex.passportprobe

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MrzScanActivityTest {

    @Test
    fun typedPassportDataIsCheckedAndReturnedAsTheChipAccessKey() {
        MlKitContext.initializeIfNeeded(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(MrzScanActivity::class.java, Intent().putExtra(MrzScanActivity.EXTRA_MODE, MrzScanActivity.MODE_PASSPORT))
            .setup().get()

        activity.window.decorView.findViewWithText("⌨").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // fields returns the EditTexts in layout order, which are taken here as document number,
        // birth date and expiry.
        val (document, birth, expiry) = (dialog.window!!.decorView as ViewGroup).fields()
        document.setText("l898902c3")
        // February 30 is no real date, so the activity keeps running after the positive button.
        birth.setText("1974-02-30")
        expiry.setText("120415")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(activity.isFinishing)

        // Only the birth date changes, and the same dialog is submitted again.
        birth.setText("1974-08-12")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The lowercase document number comes back upper-cased, and 1974-08-12 comes back as
        // YYMMDD, 740812.
        assertEquals(
            listOf("passport", "L898902C3", "740812", "120415"),
            listOf("mode", "document", "birth", "expiry").map { result.resultIntent.getStringExtra(it) },
        )
    }

    /**
     * Collects the views whose text matches and requires exactly one of them to be a Button;
     * single throws otherwise.
     */
    private fun android.view.View.findViewWithText(text: String): Button =
        ArrayList<android.view.View>().also { findViewsWithText(it, text, android.view.View.FIND_VIEWS_WITH_TEXT) }
            .filterIsInstance<Button>().single()

    /**
     * Walks depth-first, parent before children and children in index order, so fields come out in
     * the order they sit in the layout.
     */
    private fun ViewGroup.fields(): List<EditText> = buildList {
        fun collect(view: android.view.View) {
            if (view is EditText) add(view)
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(this@fields)
    }
}
