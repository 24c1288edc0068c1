package lv.sollevel.uilogic.mvi

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * What a screen sends to its view model.
 */
interface ViewEvent

/**
 * A one-off effect a view model asks its screen to perform, such as a navigation.
 */
interface ViewSideEffect

/**
 * A screen's view model: takes the screen's events, holds its state and sends one-off effects.
 */
abstract class MviViewModel<Event : ViewEvent, UiState, Effect : ViewSideEffect>(initialState: UiState) : ViewModel() {

    private val _viewState = mutableStateOf(initialState)
    val viewState: State<UiState> = _viewState

    private val _effect = Channel<Effect>(Channel.BUFFERED)
    val effect: Flow<Effect> = _effect.receiveAsFlow()

    fun setEvent(event: Event) = handleEvents(event)

    protected abstract fun handleEvents(event: Event)

    protected fun setState(reducer: UiState.() -> UiState) {
        _viewState.value = _viewState.value.reducer()
    }

    protected fun setEffect(builder: () -> Effect) {
        viewModelScope.launch { _effect.send(builder()) }
    }
}
