/*
 * All startup side effects are navigation requests.
 */
package lv.sollevel.startupfeature.ui

import lv.sollevel.uilogic.mvi.ViewSideEffect
import lv.sollevel.uilogic.navigation.ModuleRoute

sealed class Effect : ViewSideEffect {

    sealed class Navigation : Effect() {
        data class SwitchScreen(
            val route: String,
        ) : Navigation()

        /**
         * Targets another module by ModuleRoute rather than a screen route string.
         */
        data class SwitchModule(
            val moduleRoute: ModuleRoute,
        ) : Navigation()
    }
}
