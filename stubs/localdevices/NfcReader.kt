// Stand-in for an mdoc reader's NFC radio (a device): reads the wallet's NFC engagement as an NFC
// Forum Type 4 Tag, sending the APDUs to the wallet's card-emulation service ([transceive]).
package localdevices

class NfcReader(private val transceive: (ByteArray) -> ByteArray) {

    /** The NDEF message (handover select with the device engagement); throws on a status other than 9000. */
    fun readHandoverSelect(): ByteArray {
        command(hex("00A4040007D276000085010100"))
        command(hex("00A4000C02E104"))
        val length = command(hex("00B0000002")).let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) }
        var message = ByteArray(0)
        while (message.size < length) {
            val offset = 2 + message.size
            val chunk = minOf(MAX_READ, length - message.size)
            message += command(byteArrayOf(0x00, 0xB0.toByte(), (offset shr 8).toByte(), offset.toByte(), chunk.toByte()))
        }
        return message
    }

    private fun command(apdu: ByteArray): ByteArray {
        val response = transceive(apdu)
        val status = response.takeLast(2).joinToString("") { "%02X".format(it.toInt() and 0xff) }
        if (status != "9000") throw NfcStatusException(status)
        return response.copyOf(response.size - 2)
    }

    private fun hex(text: String): ByteArray = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    class NfcStatusException(val status: String) : Exception("Tag answered $status")

    private companion object {
        const val MAX_READ = 255
    }
}
