// Stand-in for an ISO 18013-5 mdoc reader (a device): reads the wallet's device engagement (NFC
// handover select or QR) or shows its own engagement for reverse engagement, connects over the BLE
// radio stand-in, sends an encrypted DeviceRequest for [docType]'s [elements] and checks the
// DeviceResponse (decryption, status, each document's device signature under its MSO device key).
package localdevices

import android.nfc.NdefMessage
import com.android.identity.crypto.EcPublicKey
import com.android.identity.mdoc.engagement.EngagementParser
import com.android.identity.mdoc.mso.MobileSecurityObjectParser
import com.android.identity.mdoc.sessionencryption.SessionEncryption
import com.upokecenter.cbor.CBORObject
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class Verifier(private val docType: String, private val elements: Map<String, List<String>>) {
    private val eReaderKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val responses = LinkedBlockingQueue<ByteArray>()
    private var session: SessionEncryption? = null
    private var transcript = ByteArray(0)

    /** NFC static handover: Handover = [HandoverSelect, null]. */
    fun engageNfc(handoverSelect: ByteArray) {
        val engagement = NdefMessage(handoverSelect).records.single { String(it.type) == "iso.org:18013:deviceengagement" }.payload
        connectAndRequest(engagement, CBORObject.NewArray().Add(handoverSelect).Add(CBORObject.Null))
    }

    /** QR handover: Handover is null. */
    fun engageQr(uri: String) = connectAndRequest(Base64.getUrlDecoder().decode(uri.substringAfter(':')), CBORObject.Null)

    /** Reverse engagement: advertises as BLE peripheral server; the wallet that scans the returned
     *  `mdoc:` code connects and sends its device engagement, then the request goes out. */
    fun readerEngagementUri(): String {
        val uuid = UUID.randomUUID()
        val uuidBytes = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        val engagement = CBORObject.NewOrderedMap()
            .Add(0, "1.0")
            .Add(1, CBORObject.NewArray().Add(1).Add(CBORObject.FromObjectAndTag(SessionEncryption.coseKey(EcPublicKey(eReaderKey.public)).EncodeToBytes(), 24)))
            .Add(2, CBORObject.NewArray().Add(CBORObject.NewArray().Add(2).Add(1).Add(CBORObject.NewOrderedMap().Add(0, true).Add(1, false).Add(10, uuidBytes))))
        BleRadio.advertise(uuid) { link ->
            BleRadio.stopAdvertising(uuid)
            link.onMessage = { first ->
                link.onMessage = { responses.add(it) }
                request(link, CBORObject.DecodeFromBytes(first)["deviceEngagement"].GetByteString(), CBORObject.Null)
            }
        }
        return "mdoc:" + Base64.getUrlEncoder().withoutPadding().encodeToString(engagement.EncodeToBytes())
    }

    private fun connectAndRequest(deviceEngagement: ByteArray, handover: CBORObject) {
        val options = EngagementParser(deviceEngagement).parse().connectionMethods.first { it.type == 2 }.encodedOptions
        val buffer = ByteBuffer.wrap(CBORObject.DecodeFromBytes(options)[CBORObject.FromObject(10)].GetByteString())
        val link = BleRadio.connect(UUID(buffer.long, buffer.long)) ?: error("The wallet does not advertise")
        link.onMessage = { responses.add(it) }
        request(link, deviceEngagement, handover)
    }

    private fun request(link: BleRadio.Connection, deviceEngagement: ByteArray, handover: CBORObject) {
        val engagement = EngagementParser(deviceEngagement).parse()
        transcript = CBORObject.NewArray()
            .Add(CBORObject.FromObjectAndTag(deviceEngagement, 24))
            .Add(CBORObject.FromObjectAndTag(SessionEncryption.coseKey(EcPublicKey(eReaderKey.public)).EncodeToBytes(), 24))
            .Add(handover)
            .EncodeToBytes()
        val encryption = SessionEncryption(
            SessionEncryption.Role.MDOC_READER, eReaderKey, SessionEncryption.publicKey(engagement.eSenderKeyBytes).javaPublicKey, transcript,
        )
        session = encryption
        val nameSpaces = CBORObject.NewOrderedMap()
        // Every element is requested with intentToRetain false, and the docRequest carries no
        // readerAuth.
        elements.forEach { (namespace, names) -> nameSpaces[namespace] = CBORObject.NewOrderedMap().apply { names.forEach { Add(it, false) } } }
        val itemsRequest = CBORObject.NewOrderedMap().Add("docType", docType).Add("nameSpaces", nameSpaces)
        val deviceRequest = CBORObject.NewOrderedMap()
            .Add("version", "1.0")
            .Add("docRequests", CBORObject.NewArray().Add(CBORObject.NewOrderedMap().Add("itemsRequest", CBORObject.FromObjectAndTag(itemsRequest.EncodeToBytes(), 24))))
        link.send(encryption.encryptMessage(deviceRequest.EncodeToBytes(), null))
    }

    /** The wallet's DeviceResponse, decrypted; throws when none comes, its status is not OK or a device signature does not verify. */
    fun receiveResponse(timeoutMillis: Long): CBORObject {
        val message = responses.poll(timeoutMillis, TimeUnit.MILLISECONDS) ?: error("No response")
        val response = CBORObject.DecodeFromBytes(checkNotNull(session).decryptMessage(message).first ?: error("Empty session data"))
        check(response["status"].AsInt32() == 0) { "Response status ${response["status"]}" }
        // A full mdoc reader also checks issuer data, but here only the device signature is
        // checked. The issuerAuth signature, the issuer certificate and the value digests of the
        // returned items are not verified.
        response["documents"].values.forEach { document ->
            val issuerAuth = document["issuerSigned"]["issuerAuth"]
            val mso = CBORObject.DecodeFromBytes(issuerAuth[2].GetByteString()).Untag().GetByteString()
            val deviceKey = MobileSecurityObjectParser(mso).parse().deviceKey.javaPublicKey
            check(deviceSignatureVerifies(document, transcript, deviceKey)) { "Device signature does not verify" }
        }
        return response
    }
}

/** Whether [document]'s device signature over the DeviceAuthentication of [transcript] verifies with [deviceKey]. */
internal fun deviceSignatureVerifies(document: CBORObject, transcript: ByteArray, deviceKey: PublicKey): Boolean {
    val deviceSigned = document["deviceSigned"]
    val deviceAuthentication = CBORObject.NewArray()
        .Add("DeviceAuthentication")
        .Add(CBORObject.DecodeFromBytes(transcript))
        .Add(document["docType"])
        .Add(deviceSigned["nameSpaces"])
    // Only deviceSignature is read here. A response authenticated with deviceMac, which ISO
    // 18013-5 also allows, is not handled, and only ES256 signatures in raw r||s form verify.
    val signature = deviceSigned["deviceAuth"]["deviceSignature"]
    val toBeSigned = CBORObject.NewArray()
        .Add("Signature1")
        .Add(signature[0])
        .Add(ByteArray(0))
        .Add(CBORObject.FromObjectAndTag(deviceAuthentication.EncodeToBytes(), 24).EncodeToBytes())
        .EncodeToBytes()
    return Signature.getInstance("SHA256withECDSAinP1363Format").run {
        initVerify(deviceKey)
        update(toBeSigned)
        verify(signature[3].GetByteString())
    }
}
