package lv.sollevel.uilogic.components.snackbar

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

enum class SnackbarStyle {
    DEFAULT,
}

/**
 * Named CustomSnackbar.kt, not Snackbar.kt: the Compose compiler would then generate the
 * ComposableSingletons$SnackbarKt class that this package already declares.
 */
@Composable
fun CustomSnackbar(
    text: String,
    actionLabel: String?,
    snackbarStyle: SnackbarStyle,
    onActionClicked: () -> Unit,
) {
    Snackbar(
        containerColor = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        action = actionLabel?.let { label ->
            { TextButton(onClick = onActionClicked) { Text(label) } }
        },
    ) {
        Text(text)
    }
}
