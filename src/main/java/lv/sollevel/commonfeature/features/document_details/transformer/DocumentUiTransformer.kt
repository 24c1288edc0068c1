/*
 * Maps an issued wallet document to the card model the screens show. The document identifier is
 * derived first because it selects per-type handling. The dg2 claim is decoded next so its image
 * can be passed into every row. Each claim with a value then becomes one details row, in claim
 * order. The card fields come from the extractor helpers, and the card image is taken from the
 * rows already built.
 */
package lv.sollevel.commonfeature.features.document_details.transformer

import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcFormat
import java.time.Instant
import lv.sollevel.commonfeature.features.document_details.model.DocumentDetailsUi
import lv.sollevel.commonfeature.features.document_details.model.DocumentUi
import lv.sollevel.commonfeature.features.document_details.model.DocumentUiIssuanceState
import lv.sollevel.commonfeature.util.DocumentFieldExtractor
import lv.sollevel.commonfeature.util.DocumentImageDecoder
import lv.sollevel.commonfeature.util.extractValueFromDocumentOrEmpty
import lv.sollevel.corelogic.model.DocumentIdentifier
import lv.sollevel.corelogic.model.toDocumentIdentifier
import lv.sollevel.resourceslogic.provider.ResourceProvider

/**
 * Claim identifiers whose image rows may supply the card image. The first such SignatureItem row
 * in claim order wins, so with both "picture" and "portrait" present, the one listed first in the
 * claims is used.
 */
private val portraitKeys = setOf("portrait", "picture", "enrolment_portrait_image", "dg2")

/**
 * The wallet card of an issued document: names and texts from DocumentFieldExtractor, one details
 * row per claim in claim order, and the first portrait row's image as the card image.
 */
fun IssuedDocument.toDocumentUi(resourceProvider: ResourceProvider, isBookmarked: Boolean): DocumentUi {
    // Computed once and reused for trade-permit localisation, names, display number, description
    // and additional info.
    val documentIdentifier = toDocumentIdentifier()
    // Decoded once up front and handed to the row builder for every claim; null when there is no
    // dg2 claim or its value is null.
    val dg2Image = data.claims.firstOrNull { it.identifier == "dg2" }?.value?.let { DocumentImageDecoder.displayImage(it, "dg2") }
    // A claim whose value is null yields no row, so the row list can be shorter than the claim
    // list.
    val documentDetails = data.claims.mapNotNull { claim ->
        val value = claim.value ?: return@mapNotNull null
        // Only string values of a trade permit are localised; other value types, and every other
        // document type, pass through unchanged.
        val item = if (documentIdentifier == DocumentIdentifier.MdocTradePermit && value is String) {
            DocumentFieldExtractor.localizeTradePermitValue(claim.identifier, value)
        } else {
            value
        }
        // Each row gets the raw identifier and a display name resolved from it; the identifier is
        // what the portraitKeys lookup below matches against.
        transformToDocumentDetailsUi(claim.identifier, DocumentFieldExtractor.resolveClaimName(claim.identifier), item, resourceProvider, dg2Image)
    }
    // documentHasExpired compares validUntil with the current instant, so two calls around the
    // expiry moment can differ. documentImage is the empty string when no portrait row has an
    // image.
    return DocumentUi(
        documentId = id,
        documentName = DocumentFieldExtractor.resolveDocumentName(documentIdentifier, this, name),
        documentIdentifier = documentIdentifier,
        credentialFormat = when (format) {
            is MsoMdocFormat -> "mso_mdoc"
            is SdJwtVcFormat -> "dc+sd-jwt"
        },
        documentIssuanceState = DocumentUiIssuanceState.Issued,
        documentHasExpired = validUntil.isBefore(Instant.now()),
        documentIsBookmarked = isBookmarked,
        documentExpirationDate = getDocumentExpiryDate(),
        issuingAuthority = extractValueFromDocumentOrEmpty("issuing_authority"),
        issuerCountry = getDocumentIssuerCountry(),
        issuanceDate = getDocumentIssuanceDate(),
        displayNumber = DocumentFieldExtractor.extractDisplayNumber(documentIdentifier, this),
        description = DocumentFieldExtractor.extractDescription(documentIdentifier, this),
        additionalInfo = DocumentFieldExtractor.extractAdditionalInfo(documentIdentifier, this),
        documentImage = documentDetails.firstNotNullOfOrNull { detail ->
            (detail as? DocumentDetailsUi.SignatureItem)?.itemData?.takeIf { it.identifier in portraitKeys }?.base64Image
        }.orEmpty(),
        documentDetails = documentDetails,
    )
}
