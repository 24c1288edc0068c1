package lv.sollevel.commonfeature.util

import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData
import eu.europa.ec.eudi.wallet.document.format.DocumentClaim
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcClaim
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcData
import eu.europa.ec.eudi.wallet.document.metadata.DocumentMetaData
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import lv.sollevel.commonfeature.features.document_details.transformer.Restriction
import lv.sollevel.commonfeature.features.document_details.transformer.VehicleCategory
import lv.sollevel.commonfeature.features.request.transformer.ClaimPath
import lv.sollevel.commonfeature.features.request.transformer.primitiveClaim
import lv.sollevel.corelogic.model.DomainClaim
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import org.json.JSONArray
import org.json.JSONObject

private val displayDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** A map claim value (CBOR map or JSON object) as a map; anything else gives null. */
private fun Any?.asMap(): Map<*, *>? = when (this) {
    is Map<*, *> -> this
    is JSONObject -> keys().asSequence().associateWith { opt(it) }
    else -> null
}

/** A list claim value (CBOR array or JSON array) as a list; anything else gives null. */
private fun Any?.asList(): List<Any?>? = when (this) {
    is Collection<*> -> toList()
    is Array<*> -> toList()
    is JSONArray -> List(length()) { opt(it) }
    else -> null
}

/** The value of the document's first claim named [key] as display text; "" when there is none. */
fun IssuedDocument.extractValueFromDocumentOrEmpty(key: String): String =
    data.claims.firstOrNull { it.identifier == key }?.value.toDisplayText()

private fun Any?.toDisplayText(): String = when (this) {
    null, is ByteArray -> ""
    else -> asList()?.joinToString(", ") { it.toDisplayText() } ?: toString()
}

/** Given name and family name, blank parts left out. */
fun IssuedDocument.extractFullNameFromDocumentOrEmpty(): String =
    listOf(extractValueFromDocumentOrEmpty("given_name"), extractValueFromDocumentOrEmpty("family_name"))
        .filter { it.isNotBlank() }
        .joinToString(" ")

/** mDL driving_privileges, one line per vehicle category; "" when the value holds none. */
fun extractDrivingPrivileges(value: Any?): String =
    value.asList().orEmpty().mapNotNull { it.asMap()?.toVehicleCategory() }.joinToString("\n") { category ->
        buildString {
            append(category.vehicleCategoryCode)
            if (category.issueDate.isNotBlank() || category.expiryDate.isNotBlank()) {
                append(" (${category.issueDate} – ${category.expiryDate})")
            }
            if (category.restrictions.isNotEmpty()) {
                append(": ")
                append(category.restrictions.joinToString(", ") { "${it.sign} ${it.value}".trim() })
            }
        }
    }

@JvmName("extractDrivingPrivilegesOf")
fun Any.extractDrivingPrivileges(): String = extractDrivingPrivileges(this)

/** One driving_privileges entry; a restriction's sign is its code with the code's own sign, if any. */
private fun Map<*, *>.toVehicleCategory(): VehicleCategory? {
    val code = this["vehicle_category_code"]?.toString() ?: return null
    fun date(name: String) = this[name]?.toString()?.let { it.convertAnyToFormattedDate(epochSeconds = false) ?: it }.orEmpty()
    val restrictions = this["codes"].asList().orEmpty().mapNotNull { it.asMap() }.map { restriction ->
        Restriction(
            sign = listOfNotNull(restriction["code"], restriction["sign"]).joinToString(" "),
            value = restriction["value"]?.toString().orEmpty(),
        )
    }
    return VehicleCategory(code, date("issue_date"), date("expiry_date"), restrictions)
}

/**
 * A date as dd.MM.yyyy: ISO full-date, date-time with or without offset, or, where [epochSeconds]
 * (JWT iat/exp), epoch seconds. Null when the text is none of these.
 */
fun String.convertAnyToFormattedDate(epochSeconds: Boolean = true): String? {
    val text = trim()
    val date = runCatching { LocalDate.parse(text) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(text).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(text).toLocalDate() }.getOrNull()
        ?: text.toLongOrNull()?.takeIf { epochSeconds }?.let { Instant.ofEpochSecond(it).atOffset(ZoneOffset.UTC).toLocalDate() }
    return date?.format(displayDateFormat)
}

/**
 * Appends the readable value of a claim to [sb]: map entries one per line as "label: value",
 * list items joined by ", ", booleans as yes/no, dates of fields named *date* as dd.MM.yyyy.
 * [displayName] is the claim's display name and [field] its identifier.
 */
fun parseKeyValueUi(item: Any, displayName: String, field: String, resourceProvider: ResourceProvider, sb: StringBuilder) {
    fun readable(value: Any, name: String) = StringBuilder().also { parseKeyValueUi(value, name, name, resourceProvider, it) }
    val map = item.asMap()
    val list = item.asList()
    when {
        map != null -> map.entries.filter { it.value != null && it.value != JSONObject.NULL }.joinTo(sb, "\n") { (name, value) ->
            "${DocumentFieldExtractor.resolveClaimName(name.toString())}: ${readable(value!!, name.toString())}"
        }
        list != null -> list.filterNotNull().joinTo(sb, ", ") { readable(it, field) }
        item is Boolean -> sb.append(
            resourceProvider.getString(
                if (item) R.string.document_details_boolean_item_true_readable_value
                else R.string.document_details_boolean_item_false_readable_value,
            ),
        )
        item is String && field.contains("date") -> sb.append(item.convertAnyToFormattedDate(epochSeconds = false) ?: item)
        else -> sb.append(item.toString())
    }
}

/** The name space of an mdoc's claims (its docType when it has none); null for an SD-JWT VC. */
fun getDocNamespace(document: IssuedDocument): String? = when (val data = document.data) {
    is MsoMdocData -> data.claims.firstOrNull()?.nameSpace ?: data.format.docType
    is SdJwtVcData -> null
}

/** The SD-JWT VC claims at the requested paths, each nested in the groups of its parent claims. */
fun transformPathsToDomainClaims(
    pathsWithIntent: Map<ClaimPath, Boolean>,
    claims: List<DocumentClaim>,
    metadata: DocumentMetaData?,
    resourceProvider: ResourceProvider,
): List<DomainClaim> = pathsWithIntent.keys.mapNotNull { path -> claimAt(path.value, claims, resourceProvider) }

private fun claimAt(path: List<String>, claims: List<DocumentClaim>, resourceProvider: ResourceProvider): DomainClaim? {
    val claim = claims.firstOrNull { it.identifier == path.first() } ?: return null
    if (path.size == 1) return primitiveClaim(claim.identifier, claim.value, resourceProvider)
    val children = (claim as? SdJwtVcClaim)?.children ?: return null
    return claimAt(path.drop(1), children, resourceProvider)?.let {
        DomainClaim.Group(claim.identifier, DocumentFieldExtractor.resolveClaimName(claim.identifier), listOf(it))
    }
}
