// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): the wallet's documents, proximity transfer and reader trust.
package eu.europa.ec.eudi.wallet

import eu.europa.ec.eudi.iso18013.transfer.TransferManager
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import eu.europa.ec.eudi.wallet.document.Document
import eu.europa.ec.eudi.wallet.document.DocumentManager

interface EudiWallet {
    val documentManager: DocumentManager
    val transferManager: TransferManager

    fun getDocuments(): List<Document> = documentManager.getDocuments()

    fun setReaderTrustStore(readerTrustStore: ReaderTrustStore): EudiWallet
}
