// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): what an OpenID4VCI issuance reports while it runs.
package eu.europa.ec.eudi.wallet.issue.openid4vci

import eu.europa.ec.eudi.wallet.document.DocumentId

sealed interface IssueEvent {
    /** Issuance of total documents has begun. */
    data class Started(val total: Int) : IssueEvent

    data class DocumentIssued(val documentId: DocumentId, val name: String, val docType: String) : IssueEvent

    data class DocumentFailed(val name: String, val cause: Throwable) : IssueEvent

    /** The issuer will deliver the document later. */
    data class DocumentDeferred(val documentId: DocumentId, val name: String) : IssueEvent

    /** Every document is done; issuedDocuments are the ones stored. */
    data class Finished(val issuedDocuments: List<DocumentId>) : IssueEvent

    /** Issuance stopped before any document. */
    data class Failure(val cause: Throwable) : IssueEvent
}
