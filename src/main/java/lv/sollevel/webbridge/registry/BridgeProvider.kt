package lv.sollevel.webbridge.registry

import lv.sollevel.webbridge.core.BaseBridge

/**
 * Hands BridgeRegistry the feature bridges a module builds.
 */
interface BridgeProvider {
    val bridges: List<BaseBridge>
}
