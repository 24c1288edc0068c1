package lv.sollevel.commonfeature.features.success

import android.net.Uri
import lv.sollevel.uilogic.mvi.MviViewModel
import lv.sollevel.uilogic.mvi.ViewEvent
import lv.sollevel.uilogic.mvi.ViewSideEffect
import lv.sollevel.uilogic.serializer.UiSerializer

data class State(val successConfig: SuccessUIConfig)

sealed class Event : ViewEvent {
    data object BackPressed : Event()
    data class ButtonClicked(val config: SuccessUIConfig.ButtonConfig) : Event()
}

sealed class Effect : ViewSideEffect {
    sealed class Navigation : Effect() {
        data class SwitchScreen(val screenRoute: String) : Navigation()
        data class PopBackStackUpTo(val screenRoute: String, val inclusive: Boolean) : Navigation()
        data class DeepLink(val link: Uri, val routeToPop: String?) : Navigation()
        data object Pop : Navigation()
    }
}

/**
 * The success screen's config comes serialized in the route; without one (an empty argument) the
 * screen shows the check image alone, and back leaves it.
 */
class SuccessViewModel(uiSerializer: UiSerializer, successConfig: String) :
    MviViewModel<Event, State, Effect>(
        State(
            uiSerializer.fromBase64(successConfig, SuccessUIConfig::class.java)
                ?: SuccessUIConfig(true, null, "", SuccessUIConfig.ImageConfig(SuccessUIConfig.ImageConfig.Type.DEFAULT), emptyList())
        )
    ) {

    override fun handleEvents(event: Event) = when (event) {
        Event.BackPressed -> setEffect { Effect.Navigation.Pop }
        is Event.ButtonClicked -> setEffect { event.config.navigation.toEffect() }
    }

    private fun SuccessUIConfig.Navigation.toEffect(): Effect.Navigation = when (type) {
        SuccessUIConfig.Navigation.Type.SWITCH_SCREEN -> Effect.Navigation.SwitchScreen(route.orEmpty())
        SuccessUIConfig.Navigation.Type.POP_TO -> Effect.Navigation.PopBackStackUpTo(route.orEmpty(), inclusive)
        SuccessUIConfig.Navigation.Type.DEEP_LINK -> Effect.Navigation.DeepLink(Uri.parse(link.orEmpty()), route)
        SuccessUIConfig.Navigation.Type.POP -> Effect.Navigation.Pop
    }
}
