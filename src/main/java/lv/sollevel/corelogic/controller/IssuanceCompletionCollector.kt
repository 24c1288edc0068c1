/*
 * Accepts unit values and ignores them, so it only drains flows.
 */
package lv.sollevel.corelogic.controller

import kotlinx.coroutines.flow.FlowCollector

internal object IssuanceCompletionCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = Unit
}
