/*
 * PIN unlock screen. It renders the view model's state as a title and a masked numeric field, and
 * turns user input into events: each keystroke sends PinChanged, and the keyboard's Done action
 * sends PinSubmitted. The view model checks the PIN and answers with a Navigate effect. The screen
 * collects those effects for its lifetime and turns each one into navigation that removes the
 * unlock screen from the back stack.
 */
package lv.sollevel.commonfeature.features.biometric

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import lv.sollevel.uilogic.components.content.ContentScreen
import lv.sollevel.uilogic.components.content.ContentTitle
import lv.sollevel.uilogic.components.content.ScreenNavigateAction
import lv.sollevel.uilogic.navigation.CommonScreens

@Composable
fun BiometricScreen(navController: NavController, viewModel: BiometricViewModel) {
    val state = viewModel.viewState.value
    ContentScreen(navigatableAction = ScreenNavigateAction.NONE) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues).padding(horizontal = 24.dp)) {
            // Both texts are read through config?, so the screen still draws when the config is
            // null.
            ContentTitle(title = state.config?.title, subtitle = state.config?.subTitle)
            // The field shows state.pin rather than local text, so clearing the pin in the view
            // model after a wrong entry also empties the field. isError follows isPinError, which
            // the next keystroke resets.
            OutlinedTextField(
                value = state.pin,
                onValueChange = { viewModel.setEvent(BiometricEvent.PinChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                isError = state.isPinError,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { viewModel.setEvent(BiometricEvent.PinSubmitted) }),
            )
        }
    }
    // Keyed on Unit, the collection starts once when the screen enters composition and is
    // cancelled when it leaves, so recomposition does not start a second collector.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is BiometricEffect.Navigate -> navController.navigate(effect.route) {
                    // Popping the unlock screen inclusively means Back from the target route does
                    // not return to the PIN prompt.
                    popUpTo(CommonScreens.Biometric.screenRoute) { inclusive = true }
                }
            }
        }
    }
}
