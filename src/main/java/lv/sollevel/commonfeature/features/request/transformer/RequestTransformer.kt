/*
 * Turns a verifier's requested documents into domain payloads, then into flat presentation items,
 * then into the disclosed documents sent back. transformToDomainItems matches each request to its
 * stored document by id and builds claims, using an mdoc-specific builder when the stored data is
 * MsoMdocData and a generic one otherwise. transformToPresentationItems flattens those claims into
 * uniquely indexed entries. createDisclosedDocuments keeps only checked entries and maps them to
 * format-specific disclosure items. The types chain the calls in that order, each taking the
 * previous one's output.
 */
package lv.sollevel.commonfeature.features.request.transformer

import eu.europa.ec.eudi.iso18013.transfer.response.DisclosedDocument
import eu.europa.ec.eudi.iso18013.transfer.response.DisclosedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocument
import eu.europa.ec.eudi.iso18013.transfer.response.device.MsoMdocItem
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData
import eu.europa.ec.eudi.wallet.transfer.openId4vp.SdJwtVcItem
import lv.sollevel.commonfeature.features.request.model.DocumentPayloadDomain
import lv.sollevel.commonfeature.features.request.model.DomainDocumentFormat
import lv.sollevel.commonfeature.util.getDocNamespace
import lv.sollevel.commonfeature.util.transformPathsToDomainClaims
import lv.sollevel.resourceslogic.provider.ResourceProvider

object RequestTransformer {

    fun transformToDomainItems(
        storageDocuments: List<IssuedDocument>,
        resourceProvider: ResourceProvider,
        requestDocuments: List<RequestedDocument>
    ): Result<List<DocumentPayloadDomain>> = runCatching {
        buildList {
            // first throws NoSuchElementException when no stored document has the requested id,
            // and runCatching turns that into a failed Result, so one missing document fails the
            // whole list rather than skipping it.
            requestDocuments.forEach { requestDocument ->
                val storageDoc = storageDocuments.first { it.id == requestDocument.documentId }
                val pathsWithIntent = toPathsWithIntent(requestDocument, storageDoc)
                // The safe cast gives null for any non-mdoc data, which selects the generic claim
                // builder below.
                val mdocData = storageDoc.data as? MsoMdocData
                val domainClaims = if (mdocData != null) {
                    transformMdocPathsToDomainClaims(
                        pathsWithIntent = pathsWithIntent,
                        mdocClaims = mdocData.claims,
                        metadata = storageDoc.metadata,
                        resourceProvider = resourceProvider
                    )
                } else {
                    transformPathsToDomainClaims(
                        pathsWithIntent,
                        storageDoc.data.claims,
                        storageDoc.metadata,
                        resourceProvider
                    )
                }
                // A document whose requested paths yield no claims is dropped, so the result can
                // be shorter than requestDocuments.
                if (domainClaims.isNotEmpty()) {
                    add(
                        DocumentPayloadDomain(
                            docName = storageDoc.name,
                            docId = storageDoc.id,
                            domainDocFormat = DomainDocumentFormat.getFormat(
                                formatValue = storageDoc.format,
                                namespace = getDocNamespace(storageDoc)
                            ),
                            domainClaims
                        )
                    )
                }
            }
        }
    }

    fun transformToPresentationItems(
        documentsDomain: List<DocumentPayloadDomain>,
        resourceProvider: ResourceProvider
    ): List<PresentationDocument> {
        // The index runs across all flattened claims of one document, not per top-level claim. For
        // example, two flattened claims both with id x become x#0 and x#1. The boolean tells the
        // flattener whether the document is mdoc.
        return documentsDomain.map { docDomain ->
            // Suffix each flattened claim id with its position so ids stay unique within the document
            val flatClaims = docDomain.docClaimsDomain.flatMap { claim ->
                flattenToPresentationClaims(
                    claim,
                    docDomain.docId,
                    resourceProvider,
                    docDomain.domainDocFormat is DomainDocumentFormat.MsoMdoc
                )
            }.mapIndexed { index, claim -> claim.copy(id = "${claim.id}#$index") }
            PresentationDocument(
                docId = docDomain.docId,
                docName = docDomain.docName,
                domainDocFormat = docDomain.domainDocFormat,
                claims = flatClaims
            )
        }
    }

    fun createDisclosedDocuments(
        items: List<PresentationDocument>
    ): DisclosedDocuments {
        val disclosedDocuments = items.mapNotNull { document ->
            val checkedItems = document.claims.filter { it.isChecked }
            // A document with no checked claims is left out entirely, so the returned
            // DisclosedDocuments can be empty.
            if (checkedItems.isEmpty()) {
                return@mapNotNull null
            }
            // For mdoc, a claim's own namespace and element identifier take priority. Otherwise
            // the document's namespace and an identifier derived from the path are used. SD-JWT
            // items carry the raw path value and are deduplicated by plain equality.
            val requestedDocItems = checkedItems.map { uiClaim ->
                when (document.domainDocFormat) {
                    is DomainDocumentFormat.SdJwtVc -> SdJwtVcItem(uiClaim.path.value)
                    is DomainDocumentFormat.MsoMdoc -> MsoMdocItem(
                        namespace = uiClaim.namespace ?: document.domainDocFormat.namespace,
                        elementIdentifier = uiClaim.elementIdentifier ?: uiClaim.path.toElementIdentifier()
                    )
                }
            // mdoc items are deduplicated by namespace and element identifier
            }.distinctBy { item -> if (item is MsoMdocItem) item.namespace to item.elementIdentifier else item }
            DisclosedDocument(
                documentId = document.docId,
                disclosedItems = requestedDocItems,
                keyUnlockData = null
            )
        }
        return DisclosedDocuments(disclosedDocuments)
    }
}
