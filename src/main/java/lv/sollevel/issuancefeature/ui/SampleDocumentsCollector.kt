/*
 * Responds to the outcome of adding sample data for one bridge request. On success it opens the
 * dashboard web route and then replies with no data, and on failure it replies with the error.
 */
package lv.sollevel.issuancefeature.ui

import kotlinx.coroutines.flow.FlowCollector

import lv.sollevel.corelogic.controller.AddSampleDataPartialState
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.webbridge.core.BridgeRequest

class SampleDocumentsCollector(
    private val bridge: IssuanceBridge,
    private val request: BridgeRequest
) : FlowCollector<AddSampleDataPartialState> {

    override suspend fun emit(state: AddSampleDataPartialState) {
        when (state) {
            is AddSampleDataPartialState.Success -> {
                // The app navigates to the dashboard before the success reply is emitted.
                bridge.navigationService.navigate(NavigationCommand.ToWeb(ROUTE_DASHBOARD))
                bridge.emitEvent(bridge.createSuccessResponse(request, null))
            }

            is AddSampleDataPartialState.Failure -> {
                bridge.emitEvent(bridge.createErrorResponse(request, state.error))
            }
        }
    }

    companion object {
        /**
         * This is the web route opened after sample documents are added.
         */
        private const val ROUTE_DASHBOARD = "dashboard"
    }
}
