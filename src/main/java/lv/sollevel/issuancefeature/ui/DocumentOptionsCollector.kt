/*
 * Turns each add-document result into one reply to the bridge request the collector was built
 * with. A Success reply carries the document options as a list of string maps, and a Failure reply
 * carries the state's error.
 */
package lv.sollevel.issuancefeature.ui

import kotlinx.coroutines.flow.FlowCollector

import lv.sollevel.issuancefeature.ui.document.add.AddDocumentInteractorPartialState
import lv.sollevel.issuancefeature.ui.document.add.model.DocumentOptionItemUi
import lv.sollevel.webbridge.core.BridgeRequest

class DocumentOptionsCollector(
    private val bridge: IssuanceBridge,
    private val request: BridgeRequest
) : FlowCollector<AddDocumentInteractorPartialState> {

    override suspend fun emit(state: AddDocumentInteractorPartialState) {
        when (state) {
            is AddDocumentInteractorPartialState.Success -> {
                // Each option becomes a small map. alreadyHave is sent as the text "true" or
                // "false", not as a boolean, and configId is sent under the key "type".
                val options = state.options.map { option: DocumentOptionItemUi ->
                    mapOf(
                        "text" to option.text,
                        "type" to option.configId,
                        "exists" to option.alreadyHave.toString()
                    )
                }
                // The list goes under the single key "options". Two options, for example, give
                // {options: [{text, type, exists}, {text, type, exists}]}, and an empty option
                // list still sends an empty array.
                val response = mapOf(
                    "options" to options
                )
                bridge.emitEvent(bridge.createSuccessResponse(request, response))
            }

            is AddDocumentInteractorPartialState.Failure -> {
                bridge.emitEvent(bridge.createErrorResponse(request, state.error))
            }
        }
    }
}
