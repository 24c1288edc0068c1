package lv.sollevel.commonfeature.features.document_details.model

import lv.sollevel.corelogic.model.DocumentIdentifier

/** Issuance state of a wallet card; the documents the wallet holds are issued. */
enum class DocumentUiIssuanceState {
    Issued,
}

/**
 * One wallet card as the screens show it. Dates are display text ("" when the document has none);
 * documentImage is the card's portrait as a PNG data URI, or "". The credential display fields
 * come from the issuer's display metadata and are null when it has none.
 */
data class DocumentUi(
    val documentId: String,
    val documentName: String,
    val documentIdentifier: DocumentIdentifier,
    val credentialFormat: String,
    val documentIssuanceState: DocumentUiIssuanceState,
    val documentHasExpired: Boolean,
    val documentIsBookmarked: Boolean,
    val documentExpirationDate: String,
    val issuingAuthority: String,
    val issuerCountry: String,
    val issuanceDate: String,
    val displayNumber: String,
    val description: String,
    val additionalInfo: String,
    val documentImage: String,
    val documentDetails: List<DocumentDetailsUi>,
    val credentialConfigurationIdentifier: String? = null,
    val credentialDisplayLogoUri: String? = null,
    val credentialDisplayLogoAltText: String? = null,
    val credentialDisplayBackgroundColor: String? = null,
    val credentialDisplayTextColor: String? = null,
    val credentialDisplayDescription: String? = null,
)
