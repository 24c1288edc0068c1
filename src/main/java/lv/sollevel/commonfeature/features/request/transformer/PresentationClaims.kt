package lv.sollevel.commonfeature.features.request.transformer

import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocument
import eu.europa.ec.eudi.iso18013.transfer.response.device.MsoMdocItem
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocClaim
import eu.europa.ec.eudi.wallet.document.metadata.DocumentMetaData
import eu.europa.ec.eudi.wallet.transfer.openId4vp.SdJwtVcItem
import lv.sollevel.commonfeature.features.request.model.DomainDocumentFormat
import lv.sollevel.commonfeature.util.DocumentFieldExtractor
import lv.sollevel.commonfeature.util.parseKeyValueUi
import lv.sollevel.corelogic.model.DomainClaim
import lv.sollevel.resourceslogic.provider.ResourceProvider

/** A claim's path in its document: mdoc [namespace, element] or the SD-JWT VC claim names from the top. */
data class ClaimPath(val value: List<String>) {
    fun toElementIdentifier(): String = value.last()
}

/** One selectable row of the consent screen. */
data class PresentationClaim(
    val id: String,
    val title: String,
    val value: String,
    val isChecked: Boolean,
    val namespace: String?,
    val elementIdentifier: String?,
    val path: ClaimPath,
)

/** A requested document as the consent screen shows it. */
data class PresentationDocument(
    val docId: String,
    val docName: String,
    val domainDocFormat: DomainDocumentFormat,
    val claims: List<PresentationClaim>,
)

/** The requested paths, each with the verifier's intent to retain it. */
fun toPathsWithIntent(requestedDocument: RequestedDocument, storageDocument: IssuedDocument): Map<ClaimPath, Boolean> =
    requestedDocument.requestedItems.entries.mapNotNull { (item, intentToRetain) ->
        when (item) {
            is MsoMdocItem -> ClaimPath(listOf(item.namespace, item.elementIdentifier))
            is SdJwtVcItem -> ClaimPath(item.path)
            else -> null
        }?.let { it to intentToRetain }
    }.toMap()

/** The claims at the requested [namespace, element] paths that the mdoc holds, in the order asked. */
fun transformMdocPathsToDomainClaims(
    pathsWithIntent: Map<ClaimPath, Boolean>,
    mdocClaims: List<MsoMdocClaim>,
    metadata: DocumentMetaData?,
    resourceProvider: ResourceProvider,
): List<DomainClaim> = pathsWithIntent.keys.mapNotNull { path ->
    mdocClaims.firstOrNull { it.nameSpace == path.value.first() && it.identifier == path.toElementIdentifier() }
        ?.let { claim -> primitiveClaim(claim.identifier, claim.value, resourceProvider) }
}

/** A claim value as a row's primitive claim, its title the claim's label. */
internal fun primitiveClaim(identifier: String, value: Any?, resourceProvider: ResourceProvider): DomainClaim.Primitive {
    val title = DocumentFieldExtractor.resolveClaimName(identifier)
    val text = StringBuilder().also { sb -> value?.let { parseKeyValueUi(it, title, identifier, resourceProvider, sb) } }
    return DomainClaim.Primitive(key = identifier, displayTitle = title, value = text.toString())
}

/** The rows of a claim: a primitive is one checked row, a group the rows of its items; ids are "docId:path". */
fun flattenToPresentationClaims(
    claim: DomainClaim,
    docId: String,
    resourceProvider: ResourceProvider,
    isMdoc: Boolean,
    parentPath: List<String> = emptyList(),
): List<PresentationClaim> {
    val path = parentPath + claim.key
    return when (claim) {
        is DomainClaim.Group -> claim.items.flatMap { flattenToPresentationClaims(it, docId, resourceProvider, isMdoc, path) }
        is DomainClaim.Primitive -> listOf(
            PresentationClaim(
                id = "$docId:${path.joinToString(".")}",
                title = claim.displayTitle,
                value = claim.value,
                isChecked = true,
                namespace = null,
                elementIdentifier = if (isMdoc) claim.key else null,
                path = ClaimPath(path),
            ),
        )
    }
}
