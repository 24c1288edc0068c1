/*
 * Emits the single AddSampleDataPartialState.Success value into the receiving collector.
 */
package lv.sollevel.corelogic.controller

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<AddSampleDataPartialState.Success>.emitAddSampleDataSuccess() {
    emit(AddSampleDataPartialState.Success)
}
