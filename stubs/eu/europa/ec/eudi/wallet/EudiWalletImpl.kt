// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): the wallet over a document manager, a proximity transfer manager and the issuance
// manager, reporting to the app's logger.
package eu.europa.ec.eudi.wallet

import eu.europa.ec.eudi.iso18013.transfer.TransferManagerImpl
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.issue.openid4vci.DefaultOpenId4VciManager
import eu.europa.ec.eudi.wallet.issue.openid4vci.OpenId4VciManager
import eu.europa.ec.eudi.wallet.logging.Logger
import io.ktor.client.HttpClient

class EudiWalletImpl(
    override val documentManager: DocumentManagerImpl,
    /** The credential issuer that issuance by configuration identifier asks. */
    private val issuerUrl: String,
    private val logger: Logger,
) : EudiWallet {
    override val transferManager = TransferManagerImpl(documentManager)

    /** Proximity presentations check readers against readerTrustStore. */
    override fun setReaderTrustStore(readerTrustStore: ReaderTrustStore): EudiWallet {
        transferManager.readerTrustStore = readerTrustStore
        logger.log(Logger.Record(2, "Reader trust store set", sourceClassName = javaClass.name))
        return this
    }

    override fun createOpenId4VciManager(ktorHttpClientFactory: () -> HttpClient): OpenId4VciManager =
        DefaultOpenId4VciManager(documentManager, issuerUrl, ktorHttpClientFactory)
}
