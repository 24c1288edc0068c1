/*
 * Builds the shared screen frame on Material3's Scaffold. The navigation action decides whether
 * system back is intercepted, whether a top bar appears and which icon leads it, while the toolbar
 * config adds a title and action buttons. Inside the scaffold's padding, an error config takes the
 * place of the content. The loading indicator is drawn in the same Box after them, so it stacks
 * above whichever one was drawn.
 */
package lv.sollevel.uilogic.components.content

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import lv.sollevel.uilogic.components.loading.LoadingIndicator
import lv.sollevel.uilogic.components.wrap.WrapIcon

/**
 * A screen's frame: a toolbar with back or close when navigatableAction asks for one, the content
 * (or the error that replaces it), and the loading overlay on top while isLoading is NORMAL.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentScreen(
    isLoading: LoadingType = LoadingType.NONE,
    navigatableAction: ScreenNavigateAction = ScreenNavigateAction.BACKABLE,
    onBack: () -> Unit = {},
    toolbarConfig: ToolbarConfig? = null,
    contentErrorConfig: ContentErrorConfig? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    // With NONE, back presses are left to whatever handler lies below this screen; any other
    // action sends both the system back and the toolbar button to the same onBack.
    if (navigatableAction != ScreenNavigateAction.NONE) {
        BackHandler(onBack = onBack)
    }
    Scaffold(
        topBar = {
            if (navigatableAction != ScreenNavigateAction.NONE || toolbarConfig != null) {
                // The bar appears when there is a navigation icon or a toolbar config; a config
                // without a title shows empty title text. Its actions are laid out by ascending
                // order, and sortedBy is stable, so actions with equal order keep their list
                // order.
                TopAppBar(
                    title = { Text(toolbarConfig?.title.orEmpty()) },
                    navigationIcon = {
                        if (navigatableAction != ScreenNavigateAction.NONE) {
                            IconButton(onClick = onBack) {
                                Icon(
                                    imageVector = if (navigatableAction == ScreenNavigateAction.CANCELABLE) {
                                        Icons.Filled.Close
                                    } else {
                                        Icons.AutoMirrored.Filled.ArrowBack
                                    },
                                    contentDescription = null,
                                )
                            }
                        }
                    },
                    actions = {
                        toolbarConfig?.actions.orEmpty().sortedBy { it.order }.forEach { action ->
                            IconButton(onClick = action.onClick, enabled = action.enabled) {
                                WrapIcon(
                                    iconResId = action.icon.resourceId,
                                    contentDescription = action.icon.contentDescription,
                                )
                            }
                        }
                    },
                )
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize()) {
            // The error replaces the content rather than covering it, so content is not composed
            // at all while an error config is set.
            if (contentErrorConfig != null) {
                ContentError(config = contentErrorConfig, paddingValues = padding)
            } else {
                content(padding)
            }
            // Only NORMAL shows the indicator; any other LoadingType draws nothing here. Because
            // it comes last in the Box, it sits over the content or the error.
            if (isLoading == LoadingType.NORMAL) {
                LoadingIndicator()
            }
        }
    }
}
