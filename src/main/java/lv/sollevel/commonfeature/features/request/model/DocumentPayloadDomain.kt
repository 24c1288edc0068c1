package lv.sollevel.commonfeature.features.request.model

import eu.europa.ec.eudi.wallet.document.format.DocumentFormat
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcFormat
import lv.sollevel.corelogic.model.DomainClaim

/** A requested stored document with the requested claims it holds. */
data class DocumentPayloadDomain(
    val docName: String,
    val docId: String,
    val domainDocFormat: DomainDocumentFormat,
    val docClaimsDomain: List<DomainClaim>,
)

sealed class DomainDocumentFormat {
    data object SdJwtVc : DomainDocumentFormat()

    /** namespace: the name space of the document's claims. */
    data class MsoMdoc(val namespace: String) : DomainDocumentFormat()

    companion object {
        fun getFormat(formatValue: DocumentFormat, namespace: String?): DomainDocumentFormat = when (formatValue) {
            is MsoMdocFormat -> MsoMdoc(namespace ?: formatValue.docType)
            is SdJwtVcFormat -> SdJwtVc
        }
    }
}
