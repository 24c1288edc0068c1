/*
 * Shows a full-screen security error: a large error icon, a title and a description chosen from
 * the reason string, then a close button and a support note at the bottom. The caller passes the
 * reason and an exit callback. The description is built in the composable helper
 * getErrorDescription.
 */
package lv.sollevel.commonfeature.features.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import lv.sollevel.corelogic.security.SecurityReason
import lv.sollevel.resourceslogic.R
import lv.sollevel.uilogic.components.AppIcons
import lv.sollevel.uilogic.components.content.ContentScreen
import lv.sollevel.uilogic.components.content.ContentTitle
import lv.sollevel.uilogic.components.content.LoadingType
import lv.sollevel.uilogic.components.content.ScreenNavigateAction
import lv.sollevel.uilogic.components.utils.VSpacer
import lv.sollevel.uilogic.components.wrap.WrapIcon
import lv.sollevel.uilogic.components.wrap.WrapPrimaryButton

@Composable
fun SecurityErrorScreen(
    reason: String,
    onExit: () -> Unit
) {
    // The screen shell gets no loading state, no navigation action and no error config, so only
    // the content lambda is drawn; that lambda receives the padding applied below.
    ContentScreen(
        isLoading = LoadingType.NONE,
        navigatableAction = ScreenNavigateAction.NONE,
        contentErrorConfig = null
    ) {
        // The outer padding from ContentScreen comes first, then 24dp each side. SpaceBetween
        // keeps the button block pinned to the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(it)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives this column all the height the bottom column leaves over, so Center
            // places the icon and title in the middle of that free space, not of the whole screen.
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                WrapIcon(
                    iconResId = AppIcons.error,
                    modifier = Modifier.size(96.dp),
                    tint = MaterialTheme.colorScheme.error
                )
                VSpacer.ExtraLarge()
                ContentTitle(
                    title = stringResource(R.string.security_error_title),
                    titleStyle = MaterialTheme.typography.headlineMedium,
                    subtitle = getErrorDescription(reason),
                    subtitleStyle = MaterialTheme.typography.bodyLarge
                )
            }

            Column(
                modifier = Modifier.padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The button only invokes onExit; any closing or navigation is up to the caller.
                WrapPrimaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onExit,
                    content = {
                        Text(text = stringResource(id = lv.sollevel.resourceslogic.R.string.close))
                    }
                )

                VSpacer.Medium()

                // The support note sits under the button and is centered, since the outer column
                // aligns its children to the start.
                Text(
                    text = stringResource(R.string.security_error_support),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

// Known reasons are shown with their error code; anything else shows the raw reason.
@Composable
private fun getErrorDescription(reason: String): String {
    // The reason must be the exact, case-sensitive name of a SecurityReason constant for valueOf
    // to match it.
    return when (SecurityReason.valueOf(reason)) {
        // The fixed code strings are passed as format arguments to the string resources, so the
        // displayed text can include them.
        SecurityReason.DEVICE_ROOTED -> stringResource(R.string.security_error_root_detected, "SEC_001")
        SecurityReason.NO_SCREEN_LOCK -> stringResource(R.string.security_error_no_screen_lock, "SEC_002")
        else -> stringResource(R.string.security_error_generic, reason)
    }
}
