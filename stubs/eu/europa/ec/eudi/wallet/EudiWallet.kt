// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): the wallet's documents, proximity transfer and reader trust.
package eu.europa.ec.eudi.wallet

import eu.europa.ec.eudi.iso18013.transfer.TransferManager
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import eu.europa.ec.eudi.wallet.document.Document
import eu.europa.ec.eudi.wallet.document.DocumentManager
import eu.europa.ec.eudi.wallet.issue.openid4vci.OpenId4VciManager
import io.ktor.client.HttpClient

interface EudiWallet {
    val documentManager: DocumentManager
    val transferManager: TransferManager

    fun getDocuments(): List<Document> = documentManager.getDocuments()

    fun setReaderTrustStore(readerTrustStore: ReaderTrustStore): EudiWallet

    /** An issuance manager whose HTTP calls go through clients made by ktorHttpClientFactory. */
    fun createOpenId4VciManager(ktorHttpClientFactory: () -> HttpClient): OpenId4VciManager
}
