// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): the issuance manager the wallet creates, running OpenID4VCI against a credential issuer
// through HTTP clients made by ktorHttpClientFactory and storing what it issues in documentManager.
package eu.europa.ec.eudi.wallet.issue.openid4vci

import eu.europa.ec.eudi.wallet.document.DocumentManager
import io.ktor.client.HttpClient

class DefaultOpenId4VciManager(
    private val documentManager: DocumentManager,
    /** The credential issuer that issuance by configuration identifier asks. */
    private val issuerUrl: String,
    private val ktorHttpClientFactory: () -> HttpClient,
) : OpenId4VciManager {
    private var walletUnitAttestation: String? = null

    override fun issueDocumentByOfferUri(offerUri: String, txCode: String?, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
        onIssueEvent.onResult(IssueEvent.Failure(UnsupportedOperationException("issuance by offer")))

    override fun issueDocumentByConfigurationIdentifier(credentialConfigurationId: String, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
        onIssueEvent.onResult(IssueEvent.Failure(UnsupportedOperationException("issuance by configuration")))

    override fun setClientAttestation(walletUnitAttestation: String?) {
        this.walletUnitAttestation = walletUnitAttestation
    }
}
