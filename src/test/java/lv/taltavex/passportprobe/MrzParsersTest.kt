/*
 * Feeds OCR-like text to the passport (TD3) and ID card (TD1) MRZ parsers. It checks the key they
 * build, which joins document number, birth date and expiry with '/', and checks that a wrong
 * check digit yields null.
 */
package lv.taltavex.passportprobe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MrzParsersTest {

    @Test
    fun passportMrzIsReadFromOcrTextAndABadCheckDigitRejectsIt() {
        val ocr = "REPUBLIC OF UTOPIA\nP<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n$TD3_SECOND\n"

        assertEquals("L898902C3/740812/120415", MrzScannerParser.parse(ocr)!!.key())
        // Changing the 6 after L898902C3 to 5 breaks the document number's check digit.
        assertNull(MrzScannerParser.parse(ocr.replace("C36UTO", "C35UTO")))
    }

    @Test
    fun passportMrzRepairsOcrLettersInDigitFieldsAndJoinedRows() {
        val misread = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<< " + TD3_SECOND.replace("7408122", "74O8I22")

        assertEquals("L898902C3/740812/120415", MrzScannerParser.parse(misread)!!.key())
    }

    @Test
    fun idCardMrzIsReadAndABadCompositeCheckRejectsIt() {
        val ocr = "I<UTOD231458907<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<\n"

        assertEquals("D23145890/740812/120415", Td1ScannerParser.parse(ocr)!!.key())
        // The 6 that ends the second row is the composite check digit.
        assertNull(Td1ScannerParser.parse(ocr.replace("<<<6\n", "<<<5\n")))
    }

    private companion object {
        const val TD3_SECOND = "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
    }
}
