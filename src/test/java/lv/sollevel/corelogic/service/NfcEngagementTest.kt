/*
 * Plays the reader's side against the wallet's NFC engagement service and checks the engagement it
 * hands out, along with how mdoc QR codes are normalized. setUp registers a fake EudiWallet in
 * Koin before the service is built, and its only working member is a real TransferManagerImpl. The
 * service answers only while its static armed flag is set, so tearDown clears the flag and stops
 * Koin.
 */
package lv.sollevel.corelogic.service

import android.nfc.NdefMessage
import com.android.identity.mdoc.engagement.EngagementParser
import eu.europa.ec.eudi.iso18013.transfer.TransferManagerImpl
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import eu.europa.ec.eudi.wallet.EudiWallet
import io.ktor.client.HttpClient
import java.util.Base64
import lv.sollevel.corelogic.util.MdocEngagementUri
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NfcEngagementTest {

    /**
     * Shared with the fake wallet below, so the service reaches this same transfer manager through
     * Koin.
     */
    private val transferManager = TransferManagerImpl()

    @Before
    fun setUp() {
        val wallet = object : EudiWallet {
            override val documentManager get() = error("not used")
            override val transferManager = this@NfcEngagementTest.transferManager
            override fun setReaderTrustStore(readerTrustStore: ReaderTrustStore) = this
            override fun createOpenId4VciManager(ktorHttpClientFactory: () -> HttpClient) = error("not used")
        }
        startKoin { modules(module { single<EudiWallet> { wallet } }) }
    }

    @After
    fun tearDown() {
        // Reset because armed lives outside any one service instance and would otherwise leak into
        // later tests.
        WalletNfcEngagementService.armed = false
        stopKoin()
    }

    @Test
    fun anArmedServiceHandsTheDeviceEngagementToAReaderAsAType4Tag() {
        val service = Robolectric.buildService(WalletNfcEngagementService::class.java).create().get()
        val selectApp = hex("00A4040007D276000085010100")

        // The same select is refused while unarmed and accepted once armed.
        assertArrayEquals(hex("6985"), service.processCommandApdu(selectApp, null))
        WalletNfcEngagementService.armed = true
        assertArrayEquals(hex("9000"), service.processCommandApdu(selectApp, null))
        assertArrayEquals(hex("9000"), service.processCommandApdu(hex("00A4000C02E104"), null))
        // The first read returns two bytes holding the message length, high byte first; e.g. 0x00
        // 0x5A gives 90.
        val length = service.processCommandApdu(hex("00B0000002"), null).let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) }
        // Reads that many bytes right after the two length bytes; dropLast(2) strips the trailing
        // status word before NDEF parsing.
        val ndef = service.processCommandApdu(hex("00B00002") + byteArrayOf(length.toByte()), null).dropLast(2).toByteArray()

        val engagement = NdefMessage(ndef).records.single { String(it.type) == "iso.org:18013:deviceengagement" }.payload
        // Exactly one connection method is offered, of type 2.
        assertEquals(listOf(2), EngagementParser(engagement).parse().connectionMethods.map { it.type })
        // A padded base64url engagement comes back unpadded, so either encoding normalizes to the
        // same URI.
        val uri = MdocEngagementUri.normalize("mdoc:" + Base64.getUrlEncoder().encodeToString(engagement))
        assertEquals("mdoc:" + Base64.getUrlEncoder().withoutPadding().encodeToString(engagement), uri)
    }

    @Test
    fun mdocQrCodesThatAreNotEngagementsAreRejected() {
        // Each is refused: another scheme, text that is not base64url, and valid base64url whose
        // bytes are no engagement.
        listOf("https://example.org", "mdoc:not+base64url", "mdoc:" + Base64.getUrlEncoder().encodeToString(byteArrayOf(0xA0.toByte())))
            .forEach { code -> assertThrows(IllegalArgumentException::class.java) { MdocEngagementUri.normalize(code) } }
    }

    private fun hex(text: String): ByteArray = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
