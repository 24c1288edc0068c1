// Stand-in for the EU wallet ISO 18013-5 data transfer library: device engagement for proximity
// presentation, with an ephemeral device key and BLE (mdoc peripheral server mode) under a random
// service UUID; NFC static handover carries it as an NDEF handover select message (ISO 18013-5
// 8.2.2.1).
package eu.europa.ec.eudi.iso18013.transfer

import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class TransferManagerImpl : TransferManager {

    /** This engagement's ephemeral key and BLE service UUID. */
    private val eDeviceKey: KeyPair = newKey()
    private val bleServiceUuid: UUID = UUID.randomUUID()
    private val listeners = CopyOnWriteArrayList<TransferEvent.Listener>()

    @Volatile
    override var readerTrustStore: ReaderTrustStore? = null

    override fun addTransferEventListener(listener: TransferEvent.Listener) {
        listeners.add(listener)
    }

    override fun removeTransferEventListener(listener: TransferEvent.Listener) {
        listeners.remove(listener)
    }

    /** DeviceEngagement: version, security (cipher suite 1 and the COSE_Key), BLE retrieval. */
    fun deviceEngagement(): ByteArray {
        val key = eDeviceKey.public as ECPublicKey
        val coseKey = CBORObject.NewOrderedMap()
            .Add(1, 2)
            .Add(-1, 1)
            .Add(-2, coordinate(key.w.affineX.toByteArray()))
            .Add(-3, coordinate(key.w.affineY.toByteArray()))
        val bleOptions = CBORObject.NewOrderedMap()
            .Add(0, true)
            .Add(1, false)
            .Add(10, uuidBytes(bleServiceUuid))
        return CBORObject.NewOrderedMap()
            .Add(0, "1.0")
            .Add(1, CBORObject.NewArray().Add(1).Add(CBORObject.FromObjectAndTag(coseKey.EncodeToBytes(), 24)))
            .Add(2, CBORObject.NewArray().Add(CBORObject.NewArray().Add(BLE).Add(1).Add(bleOptions)))
            .EncodeToBytes()
    }

    /**
     * Handover select (version 1.5) with one alternative carrier, the BLE out-of-band record
     * (role: peripheral only; the service UUID), then the device engagement record. A reader that
     * reads it connects next.
     */
    override fun nfcEngagementMessage(): ByteArray {
        listeners.forEach { it.onTransferEvent(TransferEvent.Connecting) }
        val bleOob = ByteArrayOutputStream().apply {
            write(byteArrayOf(0x02, 0x1C, 0x00))
            write(byteArrayOf(0x11, 0x07))
            write(uuidBytes(bleServiceUuid).reversedArray())
        }.toByteArray()
        val alternativeCarrier = byteArrayOf(0x01, 0x01, '0'.code.toByte(), 0x01, 0x04) + "mdoc".toByteArray()
        val acRecord = record(TNF_WELL_KNOWN, "ac".toByteArray(), null, alternativeCarrier, first = true, last = true)
        val handoverSelect = byteArrayOf(0x15) + acRecord
        return record(TNF_WELL_KNOWN, "Hs".toByteArray(), null, handoverSelect, first = true, last = false) +
            record(TNF_MEDIA, "application/vnd.bluetooth.le.oob".toByteArray(), "0".toByteArray(), bleOob, first = false, last = false) +
            record(TNF_EXTERNAL, "iso.org:18013:deviceengagement".toByteArray(), "mdoc".toByteArray(), deviceEngagement(), first = false, last = true)
    }

    /** One NDEF record: flags and TNF, lengths (short record when the payload is under 256 bytes), type, id, payload. */
    private fun record(tnf: Int, type: ByteArray, id: ByteArray?, payload: ByteArray, first: Boolean, last: Boolean): ByteArray {
        val short = payload.size < 256
        var header = tnf
        if (first) header = header or 0x80
        if (last) header = header or 0x40
        if (short) header = header or 0x10
        if (id != null) header = header or 0x08
        return ByteArrayOutputStream().apply {
            write(header)
            write(type.size)
            if (short) write(payload.size) else write(ByteBuffer.allocate(4).putInt(payload.size).array())
            id?.let { write(it.size) }
            write(type)
            id?.let { write(it) }
            write(payload)
        }.toByteArray()
    }

    private fun newKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun coordinate(value: ByteArray): ByteArray {
        val trimmed = value.dropWhile { it == 0.toByte() }.toByteArray()
        return ByteArray(32 - trimmed.size) + trimmed
    }

    private fun uuidBytes(uuid: UUID): ByteArray =
        ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()

    private companion object {
        const val BLE = 2
        const val TNF_WELL_KNOWN = 0x01
        const val TNF_MEDIA = 0x02
        const val TNF_EXTERNAL = 0x04
    }
}
