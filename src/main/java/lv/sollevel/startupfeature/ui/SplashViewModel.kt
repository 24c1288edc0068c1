/*
 * Holds no state (Unit) and answers Initialize with one SwitchScreen effect whose route comes from
 * SplashInteractor's device check.
 */
package lv.sollevel.startupfeature.ui

import lv.sollevel.startupfeature.interactor.SplashInteractor
import lv.sollevel.uilogic.mvi.MviViewModel

class SplashViewModel(private val interactor: SplashInteractor) : MviViewModel<Event, Unit, Effect>(Unit) {

    override fun handleEvents(event: Event) = when (event) {
        Event.Initialize -> setEffect { Effect.Navigation.SwitchScreen(interactor.getAfterSplashRoute()) }
    }
}
