// Stand-in for the EU wallet ISO 18013-5 data transfer library: device engagement for proximity
// presentation, with an ephemeral device key and BLE (mdoc peripheral server mode) under a random
// service UUID; NFC static handover carries it as an NDEF handover select message (ISO 18013-5
// 8.2.2.1), a QR code as an `mdoc:` URI; with reverse engagement the wallet connects to the reader
// of a scanned `mdoc:` QR. The session (ISO 18013-5 9.1.1: SessionEstablishment, SessionData,
// encrypted DeviceRequest and DeviceResponse) runs over the BLE radio stand-in.
package eu.europa.ec.eudi.iso18013.transfer

import com.android.identity.mdoc.engagement.EngagementParser
import com.android.identity.mdoc.sessionencryption.SessionEncryption
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocument
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.device.MsoMdocItem
import eu.europa.ec.eudi.iso18013.transfer.response.device.ProcessedDeviceRequest
import eu.europa.ec.eudi.wallet.document.DocumentManager
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import localdevices.BleRadio

/** Requests are matched against [documentManager]'s mdocs. */
class TransferManagerImpl(private val documentManager: DocumentManager? = null) : TransferManager {

    /** This engagement's ephemeral key and BLE service UUID. */
    private var eDeviceKey: KeyPair = newKey()
    private var bleServiceUuid: UUID = UUID.randomUUID()
    private var connection: BleRadio.Connection? = null
    private var session: SessionEncryption? = null
    private var sessionTranscript = ByteArray(0)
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
        newEngagement()
        val bleOob = ByteArrayOutputStream().apply {
            write(byteArrayOf(0x02, 0x1C, 0x00))
            write(byteArrayOf(0x11, 0x07))
            write(uuidBytes(bleServiceUuid).reversedArray())
        }.toByteArray()
        val alternativeCarrier = byteArrayOf(0x01, 0x01, '0'.code.toByte(), 0x01, 0x04) + "mdoc".toByteArray()
        val acRecord = record(TNF_WELL_KNOWN, "ac".toByteArray(), null, alternativeCarrier, first = true, last = true)
        val handoverSelect = byteArrayOf(0x15) + acRecord
        val message = record(TNF_WELL_KNOWN, "Hs".toByteArray(), null, handoverSelect, first = true, last = false) +
            record(TNF_MEDIA, "application/vnd.bluetooth.le.oob".toByteArray(), "0".toByteArray(), bleOob, first = false, last = false) +
            record(TNF_EXTERNAL, "iso.org:18013:deviceengagement".toByteArray(), "mdoc".toByteArray(), deviceEngagement(), first = false, last = true)
        // NFC static handover: Handover = [HandoverSelect, HandoverRequest (none)].
        advertise(CBORObject.NewArray().Add(message).Add(CBORObject.Null))
        emit(TransferEvent.Connecting)
        return message
    }

    /** QR handover (Handover is null); the reader connects as BLE central to the advertised UUID. */
    override fun qrEngagementUri(): String {
        newEngagement()
        advertise(CBORObject.Null)
        return "mdoc:" + Base64.getUrlEncoder().withoutPadding().encodeToString(deviceEngagement())
    }

    /**
     * The reader's engagement names its BLE peripheral server UUID; the wallet connects to it and
     * sends its own device engagement first, then the session runs as after a QR handover.
     */
    override fun startReverseEngagement(readerEngagementUri: String) {
        newEngagement()
        emit(TransferEvent.Connecting)
        runCatching {
            val readerEngagement = Base64.getUrlDecoder().decode(readerEngagementUri.substringAfter(':').removePrefix("//"))
            val ble = EngagementParser(readerEngagement).parse().connectionMethods.firstOrNull { it.type == BLE }
                ?: throw IllegalArgumentException("The reader offers no BLE connection")
            val uuid = CBORObject.DecodeFromBytes(ble.encodedOptions)[CBORObject.FromObject(10)]?.GetByteString()
                ?: throw IllegalArgumentException("The reader has no BLE peripheral server UUID")
            val buffer = ByteBuffer.wrap(uuid)
            val link = BleRadio.connect(UUID(buffer.long, buffer.long)) ?: throw IllegalStateException("The reader is not in range")
            attach(link, CBORObject.Null)
            link.send(CBORObject.NewOrderedMap().Add("deviceEngagement", deviceEngagement()).EncodeToBytes())
        }.onFailure { emit(TransferEvent.Error(it)) }
    }

    override fun sendResponse(deviceResponse: ByteArray) {
        val link = connection ?: throw IllegalStateException("No reader is connected")
        val encryption = session ?: throw IllegalStateException("No session")
        link.send(encryption.encryptMessage(deviceResponse, STATUS_SESSION_TERMINATION))
        emit(TransferEvent.ResponseSent)
        stopPresentation()
    }

    override fun stopPresentation() {
        BleRadio.stopAdvertising(bleServiceUuid)
        connection?.onClose = {}
        connection?.close()
        connection = null
        session = null
    }

    private fun newEngagement() {
        stopPresentation()
        eDeviceKey = newKey()
        bleServiceUuid = UUID.randomUUID()
    }

    /** Mdoc peripheral server mode: waits for the reader to connect to this engagement's UUID. */
    private fun advertise(handover: CBORObject) {
        BleRadio.advertise(bleServiceUuid) { link ->
            BleRadio.stopAdvertising(bleServiceUuid)
            attach(link, handover)
        }
    }

    private fun attach(link: BleRadio.Connection, handover: CBORObject) {
        connection = link
        link.onClose = {
            connection = null
            session = null
            emit(TransferEvent.Disconnected)
        }
        link.onMessage = { message ->
            runCatching { receive(message, handover) }.onFailure {
                emit(TransferEvent.Error(it))
                stopPresentation()
            }
        }
        emit(TransferEvent.Connected)
    }

    /** SessionEstablishment (the reader's key and its encrypted DeviceRequest), later SessionData. */
    private fun receive(message: ByteArray, handover: CBORObject) {
        val decoded = CBORObject.DecodeFromBytes(message)
        decoded["eReaderKey"]?.let { eReaderKey ->
            val transcript = CBORObject.NewArray()
                .Add(CBORObject.FromObjectAndTag(deviceEngagement(), 24))
                .Add(eReaderKey)
                .Add(handover)
                .EncodeToBytes()
            session = SessionEncryption(
                SessionEncryption.Role.MDOC,
                eDeviceKey,
                SessionEncryption.publicKey(eReaderKey.Untag().GetByteString()).javaPublicKey,
                transcript,
            )
            sessionTranscript = transcript
        }
        val encryption = session ?: throw IllegalStateException("Session data before session establishment")
        val (request, status) = encryption.decryptMessage(message)
        if (request != null) {
            emit(TransferEvent.RequestReceived(ProcessedDeviceRequest(checkNotNull(documentManager), sessionTranscript, requestedDocuments(request))))
        }
        if (status == STATUS_SESSION_TERMINATION) connection?.close()
    }

    /** Each DocRequest's items, for every stored mdoc of its docType. */
    private fun requestedDocuments(deviceRequest: ByteArray): RequestedDocuments {
        val documents = checkNotNull(documentManager).getDocuments().filterIsInstance<IssuedDocument>()
        val requested = CBORObject.DecodeFromBytes(deviceRequest)["docRequests"].values.flatMap { docRequest ->
            val itemsRequest = CBORObject.DecodeFromBytes(docRequest["itemsRequest"].Untag().GetByteString())
            val docType = itemsRequest["docType"].AsString()
            val items = itemsRequest["nameSpaces"].entries.flatMap { (namespace, elements) ->
                elements.entries.map { (element, retain) -> MsoMdocItem(namespace.AsString(), element.AsString()) to retain.AsBoolean() }
            }.toMap()
            documents.filter { (it.data as? MsoMdocData)?.format?.docType == docType }
                .map { RequestedDocument(it.id, items, readerAuth = null) }
        }
        return RequestedDocuments(requested)
    }

    private fun emit(event: TransferEvent) = listeners.forEach { it.onTransferEvent(event) }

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
        const val STATUS_SESSION_TERMINATION = 20L
        const val TNF_WELL_KNOWN = 0x01
        const val TNF_MEDIA = 0x02
        const val TNF_EXTERNAL = 0x04
    }
}
