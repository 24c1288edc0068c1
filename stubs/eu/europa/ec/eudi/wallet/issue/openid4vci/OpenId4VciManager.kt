// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): runs OpenID4VCI issuance against a credential issuer and stores what it issues.
package eu.europa.ec.eudi.wallet.issue.openid4vci

import eu.europa.ec.eudi.openid4vci.CredentialIssuerMetadata

interface OpenId4VciManager {
    /** The metadata of the credential issuer that issuance by configuration identifier asks. */
    suspend fun getIssuerMetadata(): Result<CredentialIssuerMetadata>

    fun resolveDocumentOffer(offerUri: String, onResolvedOffer: OnResolvedOffer)

    fun issueDocumentByOfferUri(offerUri: String, txCode: String? = null, onIssueEvent: OnIssueEvent)

    fun issueDocumentByConfigurationIdentifier(credentialConfigurationId: String, onIssueEvent: OnIssueEvent)

    /** The wallet unit attestation that authenticates the wallet to issuers as an OAuth client. */
    fun setClientAttestation(walletUnitAttestation: String?)

    fun interface OnResolvedOffer {
        fun onResolvedOffer(offerResult: OfferResult)
    }

    fun interface OnIssueEvent {
        fun onResult(event: IssueEvent)
    }
}
