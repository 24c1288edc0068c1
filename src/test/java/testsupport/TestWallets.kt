package testsupport

import eu.europa.ec.eudi.iso18013.transfer.TransferManager
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import eu.europa.ec.eudi.wallet.EudiWallet
import eu.europa.ec.eudi.wallet.document.DocumentManager
import eu.europa.ec.eudi.wallet.issue.openid4vci.OpenId4VciManager
import io.ktor.client.HttpClient

/** A wallet over [documents] whose issuance goes to [issuer] (none: no issuance); it has no proximity presentation. */
fun testWallet(documents: DocumentManager, issuer: OpenId4VciManager? = null): EudiWallet = object : EudiWallet {
    override val documentManager = documents
    override val transferManager: TransferManager get() = error("no proximity presentation here")
    override fun setReaderTrustStore(readerTrustStore: ReaderTrustStore) = this
    override fun createOpenId4VciManager(ktorHttpClientFactory: () -> HttpClient) = checkNotNull(issuer) { "no issuance here" }
}
