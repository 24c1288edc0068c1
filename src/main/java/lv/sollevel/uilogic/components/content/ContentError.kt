/*
 * Shows a full-screen error state: a title and subtitle at the top, and an optional full-width
 * retry button at the bottom. Each text comes from the config, or from a shared string resource
 * when the config value is null. The retry button appears only when the config supplies an onRetry
 * callback.
 */
package lv.sollevel.uilogic.components.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import lv.sollevel.resourceslogic.R
import lv.sollevel.uilogic.components.wrap.WrapPrimaryButton

@Composable
fun ContentError(
    config: ContentErrorConfig,
    paddingValues: PaddingValues
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The fallbacks apply only to null, so any non-null title or subtitle from the config is
        // shown exactly as given.
        val title = config.errorTitle ?: stringResource(R.string.common_error_message)
        val subTitle =
            config.errorSubTitle ?: stringResource(R.string.common_error_description)
        // The subtitle may wrap over up to 10 lines, so long error descriptions stay readable.
        ContentTitle(
            title = title,
            subtitle = subTitle,
            subtitleMaxLines = 10
        )
        // The weighted spacer fills the remaining height and pushes the button to the bottom;
        // without it, the button would sit right under the subtitle.
        Spacer(Modifier.weight(1f))
        // With no callback, no button is drawn. The wrapper lambda is remembered and keyed on
        // onRetry, so it is rebuilt only when the callback changes.
        config.onRetry?.let { onRetry ->
            val onClick = remember(onRetry) {
                { onRetry() }
            }
            WrapPrimaryButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = onClick
            ) {
                Text(text = stringResource(R.string.common_retry))
            }
        }
    }
}
