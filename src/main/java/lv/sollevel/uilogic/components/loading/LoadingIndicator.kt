/*
 * Draws a full-screen loading overlay: a three-color vertical gradient with a centered spinner,
 * raised above sibling content and absorbing taps so nothing underneath reacts while it is shown.
 */
package lv.sollevel.uilogic.components.loading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import lv.sollevel.uilogic.extension.clickableNoRipple

@Composable
fun LoadingIndicator() {
    // zIndex 20 draws the box over siblings in the same parent with a lower z-index, and the empty
    // click handler consumes taps; the test tag lets UI tests find the overlay.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("v416-native-direct-deeplink-loader")
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF050A12),
                        Color(0xFF08131F),
                        Color(0xFF0D1B29)
                    )
                )
            )
                .zIndex(20f)
                // Swallows touches so the content underneath stays inactive
                .clickableNoRipple {},
        contentAlignment = Alignment.Center
    ) {
        // No progress value is passed, so the spinner is indeterminate.
        CircularProgressIndicator(
            color = Color(0xFF8FD7FF)
        )
    }
}

/**
 * Holds the same text as the overlay's test tag.
 */
private const val WALLET_MODERN_NATIVE_LOADER_MARKER =
    "v416-native-direct-deeplink-loader"
