/*
 * Turns a document UI model into plain string-keyed maps, for example to hand off to code that
 * expects untyped payloads. The list-item and details payloads both build on toMeta, which in turn
 * embeds the normalized image and the toDetails list. So the image and details appear both inside
 * "meta" and at the top level of the details payload. No state is kept, so calls can happen in any
 * order.
 */
package lv.sollevel.commonfeature.features.document_details.mapper

import lv.sollevel.commonfeature.features.document_details.model.DocumentDetailsUi
import lv.sollevel.commonfeature.features.document_details.model.DocumentUi

object WalletDocumentPayloadMapper {

    /**
     * Even the compact list entry carries the full meta map, including the image and the detail
     * rows.
     */
    fun toDocumentListItem(document: DocumentUi): Map<String, Any?> {
        return mapOf("meta" to toMeta(document))
    }

    /**
     * The caller's bookmark flag is passed on to toMeta, so it takes precedence over the flag
     * stored on the document.
     */
    fun toDocumentDetailsPayload(
        document: DocumentUi,
        isBookmarked: Boolean
    ): Map<String, Any?> {
        val image = normalizeImage(document.documentImage)
        return mapOf(
            "meta" to toMeta(document, isBookmarked = isBookmarked),
            "documentImage" to image,
            "documentDetails" to toDetails(document)
        )
    }

    fun toMeta(
        document: DocumentUi,
        isBookmarked: Boolean? = null
    ): Map<String, Any?> {
        val image = normalizeImage(document.documentImage)
        // A null override falls back to the document's own flag, but an explicit false still wins
        // over a stored true.
        val bookmarkState = isBookmarked ?: document.documentIsBookmarked
        // Some values are written under more than one key: the document name under name, title and
        // displayType, issuerCountry under two country keys, and displayNumber under displayNumber
        // and docNumber.
        return mapOf(
            "id" to document.documentId,
            "name" to document.documentName,
            "title" to document.documentName,
            "type" to document.documentIdentifier.formatType,
            "credentialFormat" to document.credentialFormat,
            "displayType" to document.documentName,
            "issuanceState" to document.documentIssuanceState.name,
            "hasExpired" to document.documentHasExpired,
            "isFavorite" to bookmarkState,
            "expirationDate" to document.documentExpirationDate,
            "issuingAuthority" to document.issuingAuthority,
            "issuerCountry" to document.issuerCountry,
            "issuingCountry" to document.issuerCountry,
            "issuanceDate" to document.issuanceDate,
            "displayNumber" to document.displayNumber,
            "docNumber" to document.displayNumber,
            "description" to document.description,
            "additionalInfo" to document.additionalInfo,
            "documentImage" to image,
            "credentialConfigurationIdentifier" to document.credentialConfigurationIdentifier,
            "credentialDisplayLogoUri" to document.credentialDisplayLogoUri,
            "credentialDisplayLogoAltText" to document.credentialDisplayLogoAltText,
            "credentialDisplayBackgroundColor" to document.credentialDisplayBackgroundColor,
            "credentialDisplayTextColor" to document.credentialDisplayTextColor,
            "credentialDisplayDescription" to document.credentialDisplayDescription,
            "documentDetails" to toDetails(document)
        )
    }

    fun toDetails(document: DocumentUi): List<Map<String, Any?>> {
        // mapNotNull drops every detail that is neither a default nor a signature item, so the
        // result can be shorter than documentDetails.
        return document.documentDetails.mapNotNull { detail ->
            when (detail) {
                is DocumentDetailsUi.DefaultItem -> {
                    val label = detail.itemData.title
                    // Blank entries are removed before joining, so ["A", " ", "B"] becomes "A, B"
                    // and an all-blank list becomes an empty string. Null infoValues stays null.
                    val value = detail.itemData.infoValues
                        ?.filter { it.isNotBlank() }
                        ?.joinToString(", ")
                    mapOf(
                        "type" to "default",
                        "identifier" to detail.itemData.identifier,
                        "label" to label,
                        "value" to value
                    )
                }
                is DocumentDetailsUi.SignatureItem -> {
                    mapOf(
                        "type" to "signature",
                        "identifier" to detail.itemData.identifier,
                        "label" to detail.itemData.title,
                        "image" to detail.itemData.base64Image
                    )
                }
                else -> null
            }
        }
    }

    // Converts URL-safe Base64 characters to the standard Base64 alphabet.
    private fun normalizeImage(image: String): String {
        // Only the two characters are swapped: "ab-_" becomes "ab+/". Padding and length are left
        // unchanged.
        return image
            .replace('-', '+')
            .replace('_', '/')
    }
}
