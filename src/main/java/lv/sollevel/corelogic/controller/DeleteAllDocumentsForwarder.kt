/*
 * Adapts per-document deletion results to the delete-all flow, emitting one output for each input:
 * every Failure is re-emitted with its message, and every Success becomes the delete-all Success.
 */
package lv.sollevel.corelogic.controller

import kotlinx.coroutines.flow.FlowCollector

internal class DeleteAllDocumentsForwarder(
    private val collector: FlowCollector<DeleteAllDocumentsPartialState>,
) : FlowCollector<DeleteDocumentPartialState> {
    override suspend fun emit(value: DeleteDocumentPartialState) {
        when (value) {
            is DeleteDocumentPartialState.Failure -> {
                collector.emit(DeleteAllDocumentsPartialState.Failure(value.errorMessage))
            }

            is DeleteDocumentPartialState.Success -> {
                collector.emit(DeleteAllDocumentsPartialState.Success)
            }
        }
    }
}
