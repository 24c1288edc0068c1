// Stand-in for the EU wallet ISO 18013-5 data transfer library (its Android library needs an
// identity library that is not served): proximity presentation to a reader.
package eu.europa.ec.eudi.iso18013.transfer

interface TransferManager {
    /** The NDEF message (a handover select record with the device engagement) a reader reads
     *  over NFC to start a presentation. */
    fun nfcEngagementMessage(): ByteArray
}
