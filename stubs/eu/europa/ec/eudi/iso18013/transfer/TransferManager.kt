// Stand-in for the EU wallet ISO 18013-5 data transfer library (its Android library needs an
// identity library that is not served): proximity presentation to a reader.
package eu.europa.ec.eudi.iso18013.transfer

import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import eu.europa.ec.eudi.iso18013.transfer.response.device.ProcessedDeviceRequest

interface TransferManager {
    /** Decides which readers' certificate chains are trusted. */
    val readerTrustStore: ReaderTrustStore?

    fun addTransferEventListener(listener: TransferEvent.Listener)

    fun removeTransferEventListener(listener: TransferEvent.Listener)

    /** The NDEF message (a handover select record with the device engagement) a reader reads
     *  over NFC to start a presentation. */
    fun nfcEngagementMessage(): ByteArray

    /** The device engagement as an `mdoc:` QR code a reader scans to connect over BLE. */
    fun qrEngagementUri(): String

    /** Reverse engagement: connects over BLE to the reader whose `mdoc:` engagement QR was scanned. */
    fun startReverseEngagement(readerEngagementUri: String)

    /** Sends the DeviceResponse (for the request last received) and ends the session. */
    fun sendResponse(deviceResponse: ByteArray)

    fun stopPresentation()
}

/** What a proximity presentation reports while it runs. */
sealed interface TransferEvent {
    /** A reader has read the device engagement and connects. */
    data object Connecting : TransferEvent

    data object Connected : TransferEvent

    /** A reader's DeviceRequest, matched against the stored documents. */
    class RequestReceived(val processedRequest: ProcessedDeviceRequest) : TransferEvent

    data object ResponseSent : TransferEvent

    data object Disconnected : TransferEvent

    class Error(val error: Throwable) : TransferEvent

    fun interface Listener {
        fun onTransferEvent(event: TransferEvent)
    }
}
