// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): the issuance manager the wallet creates, running OpenID4VCI against a credential issuer
// through HTTP clients made by ktorHttpClientFactory and storing what it issues in documentManager.
package eu.europa.ec.eudi.wallet.issue.openid4vci

import eu.europa.ec.eudi.openid4vci.CredentialIssuerId
import eu.europa.ec.eudi.openid4vci.CredentialIssuerMetadata
import eu.europa.ec.eudi.openid4vci.CredentialOffer
import eu.europa.ec.eudi.openid4vci.CredentialOfferRequestResolver
import eu.europa.ec.eudi.openid4vci.Issuer
import eu.europa.ec.eudi.wallet.document.DocumentManager
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DefaultOpenId4VciManager(
    private val documentManager: DocumentManager,
    /** The credential issuer that issuance by configuration identifier asks. */
    private val issuerUrl: String,
    private val ktorHttpClientFactory: () -> HttpClient,
) : OpenId4VciManager {
    private var walletUnitAttestation: String? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun getIssuerMetadata(): Result<CredentialIssuerMetadata> = runCatching {
        val issuerId = CredentialIssuerId(issuerUrl).getOrThrow()
        ktorHttpClientFactory().use { Issuer.metaData(it, issuerId).first }
    }

    /** The offer with its issuer's metadata, the configurations it offers and its transaction code. */
    override fun resolveDocumentOffer(offerUri: String, onResolvedOffer: OpenId4VciManager.OnResolvedOffer) {
        scope.launch {
            val offer = runCatching { CredentialOfferRequestResolver(ktorHttpClientFactory).resolve(offerUri).getOrThrow() }
            onResolvedOffer.onResolvedOffer(offer.fold({ OfferResult.Success(it.toOffer()) }, { OfferResult.Failure(it) }))
        }
    }

    private fun CredentialOffer.toOffer() = Offer(
        issuerMetadata = credentialIssuerMetadata,
        offeredDocuments = credentialConfigurationIdentifiers.map {
            Offer.OfferedDocument(credentialIssuerMetadata.credentialConfigurationsSupported.getValue(it))
        },
        txCodeSpec = grants?.preAuthorizedCode()?.txCode,
    )

    override fun issueDocumentByOfferUri(offerUri: String, txCode: String?, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
        onIssueEvent.onResult(IssueEvent.Failure(UnsupportedOperationException("issuance by offer")))

    override fun issueDocumentByConfigurationIdentifier(credentialConfigurationId: String, onIssueEvent: OpenId4VciManager.OnIssueEvent) =
        onIssueEvent.onResult(IssueEvent.Failure(UnsupportedOperationException("issuance by configuration")))

    override fun setClientAttestation(walletUnitAttestation: String?) {
        this.walletUnitAttestation = walletUnitAttestation
    }
}
