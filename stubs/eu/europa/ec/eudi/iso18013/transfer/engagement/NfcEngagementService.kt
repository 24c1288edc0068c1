// Stand-in for the EU wallet ISO 18013-5 data transfer library: NFC static handover as an NFC
// Forum Type 4 Tag served through host card emulation. The NDEF file holds the transfer
// manager's engagement message.
package eu.europa.ec.eudi.iso18013.transfer.engagement

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import eu.europa.ec.eudi.iso18013.transfer.TransferManager

abstract class NfcEngagementService : HostApduService() {
    abstract val transferManager: TransferManager

    private var selectedFile: ByteArray? = null
    private var ndefFile = ByteArray(0)

    override fun onCreate() {
        super.onCreate()
        selectedFile = null
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        if (commandApdu.size < 4) return SW_WRONG_LENGTH
        val ins = commandApdu[1].toInt() and 0xff
        val p1 = commandApdu[2].toInt() and 0xff
        val p2 = commandApdu[3].toInt() and 0xff
        return when (ins) {
            INS_SELECT -> select(p1, commandApdu.data())
            INS_READ_BINARY -> readBinary((p1 shl 8) or p2, commandApdu.last().toInt() and 0xff)
            else -> SW_INS_NOT_SUPPORTED
        }
    }

    override fun onDeactivated(reason: Int) {
        selectedFile = null
    }

    private fun select(p1: Int, data: ByteArray): ByteArray = when {
        p1 == 0x04 && data.contentEquals(NDEF_AID) -> {
            selectedFile = null
            SW_OK
        }
        p1 == 0x00 && data.contentEquals(CC_FILE_ID) -> {
            selectedFile = CAPABILITY_CONTAINER
            SW_OK
        }
        p1 == 0x00 && data.contentEquals(NDEF_FILE_ID) -> {
            val message = transferManager.nfcEngagementMessage()
            ndefFile = byteArrayOf((message.size shr 8).toByte(), message.size.toByte()) + message
            selectedFile = ndefFile
            SW_OK
        }
        else -> SW_FILE_NOT_FOUND
    }

    private fun readBinary(offset: Int, length: Int): ByteArray {
        val file = selectedFile ?: return SW_FILE_NOT_FOUND
        if (offset > file.size) return SW_WRONG_PARAMETERS
        val end = minOf(file.size, offset + if (length == 0) 256 else length)
        return file.copyOfRange(offset, end) + SW_OK
    }

    private fun ByteArray.data(): ByteArray =
        if (size > 5) copyOfRange(5, minOf(size, 5 + (this[4].toInt() and 0xff))) else ByteArray(0)

    private companion object {
        const val INS_SELECT = 0xA4
        const val INS_READ_BINARY = 0xB0
        val NDEF_AID = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01)
        val CC_FILE_ID = byteArrayOf(0xE1.toByte(), 0x03)
        val NDEF_FILE_ID = byteArrayOf(0xE1.toByte(), 0x04)
        // Mapping version 2.0, MLe/MLc 0xFF, NDEF file E104 of up to 0x7FFF bytes, free read,
        // no write.
        val CAPABILITY_CONTAINER = byteArrayOf(
            0x00, 0x0F, 0x20, 0x00, 0xFF.toByte(), 0x00, 0xFF.toByte(),
            0x04, 0x06, 0xE1.toByte(), 0x04, 0x7F, 0xFF.toByte(), 0x00, 0xFF.toByte(),
        )
        val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
        val SW_WRONG_LENGTH = byteArrayOf(0x67, 0x00)
        val SW_WRONG_PARAMETERS = byteArrayOf(0x6B, 0x00)
        val SW_FILE_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        val SW_INS_NOT_SUPPORTED = byteArrayOf(0x6D, 0x00)
    }
}
