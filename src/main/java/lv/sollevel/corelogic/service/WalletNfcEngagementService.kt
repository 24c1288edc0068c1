/*
 * Answers NFC host card emulation APDUs for wallet engagement, but only while the process-wide
 * armed flag is set; otherwise it refuses them with a fixed status word. When armed, the inherited
 * NfcEngagementService handles each APDU through the transferManager of the EudiWallet injected by
 * Koin. Callers open and close the presentation window by setting the companion's armed property.
 * Every APDU is logged by header, length and armed state, never by full content.
 */
package lv.sollevel.corelogic.service

import android.os.Bundle
import android.util.Log
import eu.europa.ec.eudi.iso18013.transfer.TransferManager
import eu.europa.ec.eudi.iso18013.transfer.engagement.NfcEngagementService
import eu.europa.ec.eudi.wallet.EudiWallet
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class WalletNfcEngagementService : NfcEngagementService(), KoinComponent {

    /**
     * Resolved lazily through Koin on first access, so a missing EudiWallet definition fails only
     * when transferManager is first read.
     */
    private val wallet: EudiWallet by inject()

    override val transferManager: TransferManager
        get() = wallet.transferManager

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        // Hex of at most the first four bytes (the ISO 7816 CLA INS P1 P2 header); take()
        // tolerates shorter APDUs.
        val header = commandApdu.take(4).joinToString("") { "%02X".format(it.toInt() and 0xff) }
        Log.i(TAG, "APDU header=$header length=${commandApdu.size} armed=$armed")
        if (!armed) {
            Log.w(TAG, "APDU rejected: presentation not armed SW=6985")
            return byteArrayOf(0x69, 0x85.toByte())
        }
        // Any exception from the base handler becomes a two-byte status word, so the reader still
        // gets an answer.
        return try {
            val response = super.processCommandApdu(commandApdu, extras)
            val statusWord = response.takeLast(2).joinToString("") { "%02X".format(it.toInt() and 0xff) }
            Log.i(TAG, "APDU response header=$header length=${response.size} SW=$statusWord")
            response
        } catch (e: Exception) {
            Log.e(TAG, "APDU processing failed type=${e::class.java.simpleName} SW=6F00")
            byteArrayOf(0x6F, 0x00)
        }
    }

    override fun onCreate() {
        Log.i(TAG, "HCE service creating armed=$armed")
        super.onCreate()
        Log.i(TAG, "HCE service ready armed=$armed")
    }

    override fun onDeactivated(reason: Int) {
        Log.i(TAG, "HCE deactivated reason=$reason armed=$armed")
        super.onDeactivated(reason)
    }

    /**
     * armed is shared by all instances and volatile, so a write from another thread is visible to
     * the next processCommandApdu call.
     */
    companion object {
        private const val TAG = "NobidNfcHce"

        // APDUs are only answered while a presentation is armed
        @Volatile
        var armed: Boolean = false
            set(value) {
                Log.i(TAG, "Presentation armed=$value")
                field = value
            }
    }
}
