/*
 * Records deletion outcomes into shared mutable refs. Each Failure clears the flag and stores its
 * message, so the last failure's message wins. Success changes nothing, so the flag stays true
 * only if it started true and no Failure arrived.
 */
package lv.sollevel.corelogic.controller

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class RestOfDocsDeletedCollector(
    private val restOfAllDocsDeleted: Ref.BooleanRef,
    private val restOfAllDocsDeletedFailureReason: Ref.ObjectRef<String?>,
) : FlowCollector<DeleteDocumentPartialState> {
    override suspend fun emit(value: DeleteDocumentPartialState) {
        when (value) {
            is DeleteDocumentPartialState.Failure -> {
                restOfAllDocsDeleted.element = false
                restOfAllDocsDeletedFailureReason.element = value.errorMessage
            }

            is DeleteDocumentPartialState.Success -> Unit
        }
    }
}
