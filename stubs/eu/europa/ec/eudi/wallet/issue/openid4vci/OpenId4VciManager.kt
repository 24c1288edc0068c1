// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): runs OpenID4VCI issuance against a credential issuer and stores what it issues.
package eu.europa.ec.eudi.wallet.issue.openid4vci

interface OpenId4VciManager {
    fun issueDocumentByOfferUri(offerUri: String, txCode: String? = null, onIssueEvent: OnIssueEvent)

    fun issueDocumentByConfigurationIdentifier(credentialConfigurationId: String, onIssueEvent: OnIssueEvent)

    /** The wallet unit attestation that authenticates the wallet to issuers as an OAuth client. */
    fun setClientAttestation(walletUnitAttestation: String?)

    fun interface OnIssueEvent {
        fun onResult(event: IssueEvent)
    }
}
