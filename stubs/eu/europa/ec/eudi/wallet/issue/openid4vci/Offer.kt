// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): a resolved credential offer, over openid4vci's issuer metadata and configurations.
package eu.europa.ec.eudi.wallet.issue.openid4vci

import eu.europa.ec.eudi.openid4vci.CredentialConfiguration
import eu.europa.ec.eudi.openid4vci.CredentialIssuerMetadata
import eu.europa.ec.eudi.openid4vci.MsoMdocCredential
import eu.europa.ec.eudi.openid4vci.SdJwtVcCredential
import eu.europa.ec.eudi.openid4vci.TxCode
import eu.europa.ec.eudi.wallet.document.format.DocumentFormat
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcFormat

class Offer(
    val issuerMetadata: CredentialIssuerMetadata,
    val offeredDocuments: List<OfferedDocument> = emptyList(),
    /** The transaction code the offer asks for, null when it asks none. */
    val txCodeSpec: TxCode? = null,
) {

    /** One offered credential configuration; documentFormat is null for formats other than mdoc and SD-JWT VC. */
    class OfferedDocument(val configuration: CredentialConfiguration) {
        val documentFormat: DocumentFormat?
            get() = when (configuration) {
                is MsoMdocCredential -> MsoMdocFormat(configuration.docType)
                is SdJwtVcCredential -> SdJwtVcFormat(configuration.type)
                else -> null
            }
    }
}

/** What resolving a credential offer gave. */
sealed interface OfferResult {
    data class Success(val offer: Offer) : OfferResult

    data class Failure(val cause: Throwable) : OfferResult
}
