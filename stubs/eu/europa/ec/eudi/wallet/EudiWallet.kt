// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): the wallet's documents, proximity transfer, reader trust and remote presentation.
package eu.europa.ec.eudi.wallet

import eu.europa.ec.eudi.iso18013.transfer.TransferManager
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import eu.europa.ec.eudi.wallet.document.Document
import eu.europa.ec.eudi.wallet.document.DocumentManager
import eu.europa.ec.eudi.wallet.issue.openid4vci.OpenId4VciManager
import eu.europa.ec.eudi.wallet.transfer.openId4vp.OpenId4VpManager
import io.ktor.client.HttpClient

interface EudiWallet {
    val documentManager: DocumentManager
    val transferManager: TransferManager

    fun getDocuments(): List<Document> = documentManager.getDocuments()

    fun setReaderTrustStore(readerTrustStore: ReaderTrustStore): EudiWallet

    /** An issuance manager whose HTTP calls go through clients made by ktorHttpClientFactory. */
    fun createOpenId4VciManager(ktorHttpClientFactory: () -> HttpClient): OpenId4VciManager

    /** A remote presentation manager whose verifiers are trusted through the reader trust store; no preregistered verifiers. */
    fun createOpenId4VpManager(ktorHttpClientFactory: () -> HttpClient): OpenId4VpManager =
        OpenId4VpManager(documentManager, { transferManager.readerTrustStore }, emptyMap(), ktorHttpClientFactory)
}
