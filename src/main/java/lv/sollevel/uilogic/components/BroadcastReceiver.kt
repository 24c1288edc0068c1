package lv.sollevel.uilogic.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun SystemBroadcastReceiver(
    actions: List<String>,
    onEvent: (intent: Intent) -> Unit
) {
    // Grab the current context in this part of the UI tree
    val context = LocalContext.current

    // If either `context` or `actions` change, the old receiver will be disposed and a new one registered
    DisposableEffect(context, actions) {

        // Create an IntentFilter for the actions
        val intentFilter = IntentFilter()
        // An empty actions list leaves a filter that matches no broadcast.
        actions.forEach { action ->
            intentFilter.addAction(action)
        }

        // Construct the receiver
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // onEvent is not an effect key, so a new lambda is used only after context or
                // actions change.
                onEvent(intent)
            }
        }

        // Not exported, so broadcasts from other apps don't reach this receiver; ContextCompat
        // applies the flag across API levels.
        ContextCompat.registerReceiver(
            context,
            receiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // When the effect leaves the Composition, remove the receiver
        onDispose {
            context.unregisterReceiver(receiver)
        }
    }
}
