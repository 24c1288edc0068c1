package lv.sollevel.webbridge.registry

import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.core.BaseBridge
import lv.sollevel.webbridge.core.BridgeRequest

/**
 * Knows which bridge handles each action and routes the page's requests to it.
 */
class BridgeRegistry(providers: List<BridgeProvider>) {

    private val bridgesByAction = mutableMapOf<String, BaseBridge>()

    init {
        providers.flatMap { it.bridges }.forEach(::register)
    }

    /** A bridge registered later takes over the actions it shares with an earlier one. */
    fun register(bridge: BaseBridge) {
        bridge.actions.forEach { bridgesByAction[it] = bridge }
    }

    /** False when no bridge handles the request's action. */
    suspend fun route(request: BridgeRequest): Boolean {
        val bridge = bridgesByAction[request.action] ?: return false
        bridge.handle(request)
        return true
    }

    internal fun attach(webBridge: WebBridge) {
        bridgesByAction.values.forEach { it.attach(webBridge) }
    }
}
