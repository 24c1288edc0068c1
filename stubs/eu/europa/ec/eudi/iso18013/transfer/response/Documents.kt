// Stand-in for the EU wallet ISO 18013-5 data transfer library: what a reader asked for and what
// the holder agreed to disclose.
package eu.europa.ec.eudi.iso18013.transfer.response

import com.android.identity.securearea.KeyUnlockData
import eu.europa.ec.eudi.wallet.document.DocumentId

/** One requested item of a document. */
interface DocItem

/** A reader's request for one stored document; each item maps to the reader's intent to retain. */
class RequestedDocument(
    val documentId: DocumentId,
    val requestedItems: Map<out DocItem, Boolean>,
    val readerAuth: Any?,
)

class RequestedDocuments(documents: List<RequestedDocument>) : List<RequestedDocument> by documents

class DisclosedDocument(
    val documentId: DocumentId,
    val disclosedItems: List<DocItem>,
    val keyUnlockData: KeyUnlockData?,
)

class DisclosedDocuments(documents: List<DisclosedDocument>) : List<DisclosedDocument> by documents

/** A response to a reader, ready to be sent. */
interface Response
