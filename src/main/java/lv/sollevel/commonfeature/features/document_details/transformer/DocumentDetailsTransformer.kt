/*
 * Turns one document claim into a UI row, and reads issuance, expiry and issuer-country values
 * from an issued document. transformToDocumentDetailsUi tests cases in a fixed order and returns
 * at the first match. Image keys become image rows. Byte arrays become a size summary.
 * Nationality, place of birth and address go through formatStructuredPidClaim. Everything else is
 * built by parseKeyValueUi, with overrides for some keys. The three IssuedDocument extensions each
 * walk an ordered list of candidate keys and return the first non-empty result, so list order sets
 * priority.
 */
package lv.sollevel.commonfeature.features.document_details.transformer

import eu.europa.ec.eudi.wallet.document.IssuedDocument
import lv.sollevel.commonfeature.features.document_details.model.DocumentDetailsUi
import lv.sollevel.commonfeature.util.DocumentImageDecoder
import lv.sollevel.commonfeature.util.convertAnyToFormattedDate
import lv.sollevel.commonfeature.util.extractDrivingPrivileges
import lv.sollevel.commonfeature.util.extractValueFromDocumentOrEmpty
import lv.sollevel.commonfeature.util.parseKeyValueUi
import lv.sollevel.corelogic.model.DocumentIdentifier
import lv.sollevel.corelogic.model.toDocumentIdentifier
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.uilogic.components.InfoTextWithNameAndImageData
import lv.sollevel.uilogic.components.InfoTextWithNameAndValueData
import org.json.JSONObject

/**
 * The order of checks decides which row type wins. For example, a ByteArray stored under an image
 * key never reaches the byte-size row.
 */
internal fun transformToDocumentDetailsUi(
    key: String,
    displayKey: String?,
    item: Any,
    resourceProvider: ResourceProvider,
    photoIdDg2Image: String? = null
): DocumentDetailsUi {
    // The display key, when given, is used only as the row title; the raw key still drives every
    // case choice below.
    val localizedDisplayName = displayKey ?: key
    if (key in DocumentImageDecoder.imageKeys) {
        // The caller's photoIdDg2Image is used only for the three portrait-like keys when decoding
        // yields null. Any other image key with a failed decode goes straight to the placeholder
        // row.
        val decodedImage = DocumentImageDecoder.displayImage(item, key)
            ?: photoIdDg2Image.takeIf { key in setOf("portrait", "picture", "enrolment_portrait_image") }
        return if (decodedImage != null) {
            DocumentDetailsUi.SignatureItem(
                InfoTextWithNameAndImageData(
                    identifier = key,
                    title = localizedDisplayName,
                    base64Image = decodedImage
                )
            )
        } else {
            // Image keys never fall through to text formatting: an undecodable image shows fixed
            // placeholder text instead of its raw value.
            DocumentDetailsUi.DefaultItem(
                InfoTextWithNameAndValueData.create(
                    field = key,
                    displayName = localizedDisplayName,
                    value = "Attēlu nevar attēlot"
                )
            )
        }
    }

    // Only the byte count is shown; a 1024-byte array produces fixed text containing 1024.
    if (item is ByteArray) {
        return DocumentDetailsUi.DefaultItem(
            InfoTextWithNameAndValueData.create(
                field = key,
                displayName = localizedDisplayName,
                value = "Bināri dati (${item.size} baiti)"
            )
        )
    }

    // A non-null result means the key is a structured claim with usable content; null falls
    // through to the generic formatting below.
    formatStructuredPidClaim(key, item)?.let { formattedValue ->
        return DocumentDetailsUi.DefaultItem(
            InfoTextWithNameAndValueData.create(
                field = key,
                displayName = localizedDisplayName,
                value = formattedValue
            )
        )
    }

    val bldr = StringBuilder()
    // Fills bldr as a side effect, and the built text is read back from it.
    parseKeyValueUi(
        item = item,
        displayName = localizedDisplayName,
        field = key,
        resourceProvider = resourceProvider,
        sb = bldr
    )
    val value = bldr.toString()

    // parseKeyValueUi has already run for every key, but driving_privileges and portrait ignore
    // its text and compute their own value.
    return when (key) {
        "signature_usual_mark" -> {
            // The text built by parseKeyValueUi is passed as the image data for this key.
            DocumentDetailsUi.SignatureItem(
                InfoTextWithNameAndImageData(key, localizedDisplayName, value)
            )
        }

        "driving_privileges" -> {
            val drivingPrivileges = item.extractDrivingPrivileges()
            DocumentDetailsUi.DefaultItem(
                InfoTextWithNameAndValueData.create(
                    field = key,
                    displayName = localizedDisplayName,
                    value = drivingPrivileges
                )
            )
        }

        "portrait" -> {
            DocumentDetailsUi.DefaultItem(
                InfoTextWithNameAndValueData.create(
                    field = key,
                    displayName = localizedDisplayName,
                    value = resourceProvider.getString(R.string.document_details_portrait_readable_identifier)
                )
            )
        }

        else -> {
            DocumentDetailsUi.DefaultItem(
                InfoTextWithNameAndValueData.create(
                    field = key,
                    displayName = localizedDisplayName,
                    value = value
                )
            )
        }
    }
}

/**
 * Returns null for unhandled keys, unexpected item types, or when no non-blank values remain, so
 * the caller falls back to generic formatting.
 */
internal fun formatStructuredPidClaim(key: String, item: Any): String? {
    return when (key) {
        "nationality", "nationalities" -> {
            // Null and blank entries are dropped; for example ["LV", "", null, "EE"] gives "LV,
            // EE".
            val values = when (item) {
                is Collection<*> -> item.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
                is Array<*> -> item.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
                else -> return null
            }
            values.takeIf { it.isNotEmpty() }?.joinToString(", ")
        }

        "place_of_birth", "address" -> {
            // Map entries with non-string keys or null or blank values are dropped. JSONObject
            // values are read with opt.
            val values = when (item) {
                is Map<*, *> -> item.entries.mapNotNull { (field, value) ->
                    (field as? String)?.let { fieldName ->
                        value?.toString()?.takeIf(String::isNotBlank)?.let { fieldName to it }
                    }
                }.toMap()
                is JSONObject -> item.keys().asSequence().mapNotNull { field ->
                    item.opt(field)?.toString()?.takeIf(String::isNotBlank)?.let { field to it }
                }.toMap()
                else -> return null
            }
            // These label lists set the output line order, whatever order the input uses.
            val orderedFields = if (key == "place_of_birth") {
                listOf("country" to "Valsts", "region" to "Reģions", "locality" to "Vieta")
            } else {
                listOf(
                    "formatted" to "Pilnā adrese",
                    "street_address" to "Iela",
                    "house_number" to "Mājas numurs",
                    "locality" to "Pilsēta/apdzīvota vieta",
                    "region" to "Reģions",
                    "postal_code" to "Pasta indekss",
                    "country" to "Valsts"
                )
            }
            // Example for place_of_birth: {"locality":"Rīga","country":"LV","zip":"1001"} gives
            // the country line, then the locality line, then "zip: 1001".
            val knownLines = orderedFields.mapNotNull { (field, label) ->
                values[field]?.let { "$label: $it" }
            }
            val knownFields = orderedFields.map { it.first }.toSet()
            // Unlisted fields keep the source's iteration order and use their raw key as the
            // label.
            val unknownLines = values.filterKeys { it !in knownFields }.map { "${it.key}: ${it.value}" }
            (knownLines + unknownLines).takeIf { it.isNotEmpty() }?.joinToString("\n")
        }

        else -> null
    }
}

/**
 * The first candidate whose value formats to a non-empty date wins. If date_of_issuance is absent
 * but issued holds a parsable date, that date is returned; otherwise the result is "".
 */
internal fun IssuedDocument.getDocumentIssuanceDate(): String {
    val possibleKeys = when (this.toDocumentIdentifier()) {
        DocumentIdentifier.MdocTradePermit -> {
            listOf("valid_from", "issuance_date")
        }
        else -> {
            listOf("date_of_issuance", "issuance_date", "issue_date", "issued", "issuedOn", "iat")
        }
    }
    possibleKeys.forEach { key ->
        val value = this.extractValueFromDocumentOrEmpty(key)
        val formattedDate = value.convertAnyToFormattedDate()
        if (!formattedDate.isNullOrEmpty()) {
            return formattedDate
        }
    }
    return ""
}

/**
 * Extracts the document expiry date from the document.
 * Tries multiple possible field names as fallback.
 *
 * @return Formatted expiry date or empty string
 */
internal fun IssuedDocument.getDocumentExpiryDate(): String {
    // Trade permits try valid_until before expiry_date, and other documents never consult
    // valid_until.
    val possibleKeys = when (this.toDocumentIdentifier()) {
        DocumentIdentifier.MdocTradePermit -> {
            listOf("valid_until", "expiry_date")
        }
        else -> {
            listOf("date_of_expiry", "expiry_date", "expiresOn", "exp")
        }
    }
    possibleKeys.forEach { key ->
        val value = this.extractValueFromDocumentOrEmpty(key)
        val formattedDate = value.convertAnyToFormattedDate()
        if (!formattedDate.isNullOrEmpty()) {
            return formattedDate
        }
    }
    return ""
}

/**
 * Extracts the document issuer country from the document.
 * Tries multiple possible field names as fallback.
 *
 * @return Issuer country code or empty string
 */
internal fun IssuedDocument.getDocumentIssuerCountry(): String {
    // Unlike the date getters, the value is returned as stored without formatting. The same two
    // keys are tried for every document type.
    val possibleKeys = listOf("issuing_country", "awardingBody_countryCode")
    possibleKeys.forEach { key ->
        val value = this.extractValueFromDocumentOrEmpty(key)
        if (value.isNotEmpty()) {
            return value
        }
    }
    return ""
}
