/*
 * Runs one OpenID4VCI issuance for a single configuration and turns the controller's
 * multi-document states into single-document states for the caller. invoke collects the
 * controller's issuance flow and re-emits each state into the supplied collector in order. On
 * success it first logs a DOCUMENT_ISSUED transaction for each stored document, reading the
 * issuing authority from that document's claims. It then reports the first document id.
 */
package lv.sollevel.corelogic.controller

import kotlinx.coroutines.flow.FlowCollector
import lv.sollevel.corelogic.model.toDocumentIdentifier
import lv.sollevel.storagelogic.model.TransactionType

internal class IssueDocumentBlock(
    private val controller: WalletCoreDocumentsControllerImpl,
    private val issuanceMethod: IssuanceMethod,
    private val configId: String,
) {
    /**
     * Suspends until the controller's issuance flow completes. Only the OPENID4VCI method is
     * handled, so any other method value emits nothing.
     */
    suspend operator fun invoke(collector: FlowCollector<IssueDocumentPartialState>) {
        when (issuanceMethod) {
            IssuanceMethod.OPENID4VCI -> {
                controller.issueDocumentWithOpenId4VCI(configId).collect { issuanceState ->
                    when (issuanceState) {
                        is IssueDocumentsPartialState.Failure -> {
                            // Emits the controller's generic document error text.
                            collector.emit(
                                IssueDocumentPartialState.Failure(
                                    controller.documentErrorMessage,
                                )
                            )
                        }

                        is IssueDocumentsPartialState.Success -> {
                            issuanceState.documentIds.forEach { docId ->
                                val doc = controller.getDocumentById(docId) ?: return@forEach
                                // The issuer is found by taking the metadata claim named
                                // issuing_authority, then the data claim whose identifier matches
                                // that name. Any exception during this lookup yields null, so the
                                // transaction is still logged.
                                val issuingAuthority = try {
                                    doc.metadata?.claims?.firstOrNull { it.name.name == "issuing_authority" }?.let { claim ->
                                        doc.data.claims.firstOrNull { it.identifier == claim.name.name }?.value?.toString()
                                    }
                                } catch (_: Exception) { null }
                                controller.logTransaction(
                                    documentId = doc.id,
                                    format = doc.toDocumentIdentifier().formatType,
                                    name = doc.name,
                                    type = TransactionType.DOCUMENT_ISSUED,
                                    issuingAuthority = issuingAuthority,
                                )
                            }
                            // Only the first issued id is reported, and only after every
                            // resolvable document has been logged.
                            collector.emit(
                                IssueDocumentPartialState.Success(issuanceState.documentIds.first())
                            )
                        }

                        is IssueDocumentsPartialState.UserAuthRequired -> {
                            // Forwards the crypto object and result handler unchanged for the
                            // caller to act on.
                            collector.emit(
                                IssueDocumentPartialState.UserAuthRequired(
                                    issuanceState.crypto,
                                    issuanceState.resultHandler,
                                )
                            )
                        }

                        is IssueDocumentsPartialState.PartialSuccess -> {
                            // Reported to the caller in the same way as full success, but no
                            // transactions are logged in this branch.
                            collector.emit(
                                IssueDocumentPartialState.Success(
                                    issuanceState.documentIds.first(),
                                )
                            )
                        }

                        /**
                         * All credentials were deferred.
                         * Forward the list of deferred document objects to the UI layer.
                         */
                        is IssueDocumentsPartialState.DeferredSuccess -> {
                            collector.emit(
                                IssueDocumentPartialState.DeferredSuccess(
                                    issuanceState.deferredDocuments,
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
