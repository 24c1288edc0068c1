/*
 * Holds a reusable composable that shows a snackbar entry as a CustomSnackbar in the default
 * style.
 */
package lv.sollevel.uilogic.components.snackbar

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

object `ComposableSingletons$SnackbarKt` {
    /**
     * Tapping the action calls performAction on the given snackbar data.
     */
    internal val lambda_1: @Composable (SnackbarData) -> Unit = {
            snackbarData ->
        CustomSnackbar(
            text = snackbarData.visuals.message,
            actionLabel = snackbarData.visuals.actionLabel,
            snackbarStyle = SnackbarStyle.DEFAULT,
            onActionClicked = { snackbarData.performAction() }
        )
    }
}
