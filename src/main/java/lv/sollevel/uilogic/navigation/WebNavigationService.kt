/*
 * Broadcasts navigation commands through a shared flow: callers pass commands to navigate, and
 * subscribers collect navigation. Nothing is replayed, so a collector misses commands sent before
 * it subscribes.
 */
package lv.sollevel.uilogic.navigation

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class WebNavigationService {
    /**
     * With one extra slot and DROP_OLDEST, a slow collector receives only the newest pending
     * command.
     */
    private val _navigation = MutableSharedFlow<NavigationCommand>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val navigation: SharedFlow<NavigationCommand> = _navigation.asSharedFlow()

    suspend fun navigate(command: NavigationCommand) {
        // Fall back to a suspending emit only when the buffer refuses the command
        _navigation.tryEmit(command)
            .takeIf { !it }
            ?.let {
                _navigation.emit(command)
            }
    }
}
