/*
 * Holds the PIN unlock screen's state and handles its events. The config arrives as a base64
 * string and is decoded by UiSerializer into the initial state. PinChanged stores each keystroke
 * and clears the error flag. PinSubmitted compares the typed PIN with the stored device PIN
 * through PinStorageController. It then either emits a Navigate effect to the config's route, or
 * clears the field and sets the error flag.
 */
package lv.sollevel.commonfeature.features.biometric

import lv.sollevel.authlogic.controller.storage.PinStorageController
import lv.sollevel.commonfeature.features.wallet.WalletInteractor
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.uilogic.mvi.MviViewModel
import lv.sollevel.uilogic.mvi.ViewEvent
import lv.sollevel.uilogic.mvi.ViewSideEffect
import lv.sollevel.uilogic.serializer.UiSerializer

/**
 * pin starts empty and isPinError false; config is nullable, so a missing config must be handled
 * on submit.
 */
data class BiometricState(val config: BiometricUiConfig?, val pin: String = "", val isPinError: Boolean = false)

sealed class BiometricEvent : ViewEvent {
    data class PinChanged(val pin: String) : BiometricEvent()
    data object PinSubmitted : BiometricEvent()
}

sealed class BiometricEffect : ViewSideEffect {
    data class Navigate(val route: String) : BiometricEffect()
}

/**
 * Unlocks with the device PIN (the biometric prompt cannot be shown without a device) and then
 * opens the config's onSuccessNavigation.
 */
class BiometricViewModel(
    private val biometricInteractor: BiometricInteractor,
    private val walletInteractor: WalletInteractor,
    uiSerializer: UiSerializer,
    biometricConfig: String,
    private val resourceProvider: ResourceProvider,
    private val pinStorageController: PinStorageController,
) : MviViewModel<BiometricEvent, BiometricState, BiometricEffect>(
    BiometricState(uiSerializer.fromBase64(biometricConfig, BiometricUiConfig::class.java))
) {

    override fun handleEvents(event: BiometricEvent) = when (event) {
        is BiometricEvent.PinChanged -> setState { copy(pin = event.pin, isPinError = false) }
        BiometricEvent.PinSubmitted -> {
            val route = viewState.value.config?.onSuccessNavigation
            // A missing route counts like a wrong PIN. Example: stored "1234", typed "1234" gives
            // Navigate(route); typed "1235" gives pin "" and isPinError true. With no stored PIN,
            // getString returns null, which never equals the typed string, so every submission
            // fails.
            if (route != null && pinStorageController.isPinValid(viewState.value.pin)) {
                setEffect { BiometricEffect.Navigate(route) }
            } else {
                setState { copy(pin = "", isPinError = true) }
            }
        }
    }
}
