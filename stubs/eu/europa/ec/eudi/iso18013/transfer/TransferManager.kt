// Stand-in for the EU wallet ISO 18013-5 data transfer library (its Android library needs an
// identity library that is not served): proximity presentation to a reader.
package eu.europa.ec.eudi.iso18013.transfer

import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore

interface TransferManager {
    /** Decides which readers' certificate chains are trusted. */
    val readerTrustStore: ReaderTrustStore?

    fun addTransferEventListener(listener: TransferEvent.Listener)

    fun removeTransferEventListener(listener: TransferEvent.Listener)

    /** The NDEF message (a handover select record with the device engagement) a reader reads
     *  over NFC to start a presentation. */
    fun nfcEngagementMessage(): ByteArray
}

/** What a proximity presentation reports while it runs. */
sealed interface TransferEvent {
    /** A reader has read the device engagement and connects. */
    data object Connecting : TransferEvent

    fun interface Listener {
        fun onTransferEvent(event: TransferEvent)
    }
}
