/*
 * Renders a configurable success screen and turns the view model's navigation effects into
 * NavController calls. SuccessScreen wraps SuccessScreenView in ContentScreen and sends back
 * presses and button clicks to the view model as events. It also passes down the effect flow and a
 * handler for navigation effects. SuccessScreenView chooses one of two layouts from the state's
 * success config: the gradient presentation layout when the header title matches one fixed string,
 * otherwise a column of header, image and buttons. Either way it starts one collector that sends
 * navigation effects back to SuccessScreen's handler, and both layouts build their buttons from
 * the same buttonConfig list.
 */
package lv.sollevel.commonfeature.features.success

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import lv.sollevel.resourceslogic.theme.values.AppColors
import lv.sollevel.uilogic.components.content.ContentScreen
import lv.sollevel.uilogic.components.content.ContentTitle
import lv.sollevel.uilogic.components.content.LoadingType
import lv.sollevel.uilogic.components.content.ScreenNavigateAction
import lv.sollevel.uilogic.components.wrap.WrapPrimaryButton
import lv.sollevel.uilogic.components.wrap.WrapSecondaryButton
import lv.sollevel.uilogic.extension.cacheDeepLink
import lv.sollevel.uilogic.navigation.CommonScreens

private const val PRESENTATION_SUCCESS_MODERN_MARKER = "v419-modern-presentation-success"

/**
 * Entry composable for the route. It does no loading and shows no navigate action, so the content
 * below is the whole screen. All user input goes to viewModel.setEvent, and every navigation
 * effect is turned into a NavController call in the lambda passed as onNavigationRequested.
 */
@Composable
fun SuccessScreen(navController: NavController, viewModel: SuccessViewModel) {
    // Read during composition because LocalContext can only be read inside a composable. The
    // DeepLink branch needs it later, inside the non-composable navigation callback.
    val context = LocalContext.current
    ContentScreen(
        isLoading = LoadingType.NONE,
        navigatableAction = ScreenNavigateAction.NONE,
        onBack = {
            viewModel.setEvent(Event.BackPressed)
        },
    ) { paddingValues ->
        SuccessScreenView(
            state = viewModel.viewState.value,
            effectFlow = viewModel.effect,
            onEventSent = { event -> viewModel.setEvent(event) },
            onNavigationRequested = { navigationEffect ->
                when (navigationEffect) {
                    is Effect.Navigation.SwitchScreen -> {
                        // navigate and popUpTo together remove the success screen from the back
                        // stack. Going back from the new route therefore skips it.
                        navController.navigate(navigationEffect.screenRoute) {
                            popUpTo(CommonScreens.Success.screenRoute) {
                                inclusive = true
                            }
                        }
                    }

                    is Effect.Navigation.PopBackStackUpTo -> {
                        navController.popBackStack(
                            navigationEffect.screenRoute,
                            navigationEffect.inclusive
                        )
                    }

                    is Effect.Navigation.DeepLink -> {
                        // The link is stored on the context before popping. The destination
                        // revealed by the pop can then pick it up.
                        context.cacheDeepLink(navigationEffect.link)

                        // With routeToPop set, the stack is popped down to that route and the
                        // route itself stays (inclusive = false). Without it, only the top entry,
                        // this screen, is removed.
                        if (navigationEffect.routeToPop != null) {
                            navController.popBackStack(navigationEffect.routeToPop, false)
                        } else {
                            navController.popBackStack()
                        }
                    }

                    is Effect.Navigation.Pop -> navController.popBackStack()
                }
            },
            paddingValues = paddingValues
        )
    }
}

/**
 * Stateless view that draws from state and reports clicks through onEventSent. It forwards
 * navigation effects through onNavigationRequested and never touches the NavController itself.
 */
@Composable
private fun SuccessScreenView(
    state: State,
    effectFlow: Flow<Effect>,
    onEventSent: (event: Event) -> Unit,
    onNavigationRequested: (navigationEffect: Effect.Navigation) -> Unit,
    paddingValues: PaddingValues,
) {

    // Only applies to the default layout. It sets the outer column's horizontal alignment and
    // chooses between centered texts and ContentTitle.
    val centered = state.successConfig.centered
    // A finished verification is shown with the dedicated presentation layout
    val useModernPresentationLayout = state.successConfig.headerConfig?.title == "Verifikācija pabeigta"

    // The choice is made again on every recomposition from the current title. A config whose title
    // changes can therefore switch between the two layouts.
    if (useModernPresentationLayout) {
        ModernPresentationSuccessScreen(
            state = state,
            onEventSent = onEventSent,
            paddingValues = paddingValues,
        )
    } else {
        // Three children stacked top to bottom: the header block, an image box weighted to take
        // the leftover height, and the button list.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // In centered mode the title is skipped when headerConfig or its title is null,
                // but the content text is always shown. Left-aligned mode hands both to
                // ContentTitle, passing the title as nullable.
                if (centered) {
                    state.successConfig.headerConfig?.title?.let {
                        Text(
                            text = it,
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.headlineMedium.copy(
                                textAlign = TextAlign.Center,
                                lineHeight = 36.sp,
                            )
                        )
                    }
                    Text(
                        text = state.successConfig.content,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        style = MaterialTheme.typography.bodyLarge.copy(
                            textAlign = TextAlign.Center,
                            lineHeight = 28.sp
                        )
                    )
                } else
                    ContentTitle(
                        title = state.successConfig.headerConfig?.title,
                        titleStyle = MaterialTheme.typography.headlineSmall,
                        subtitle = state.successConfig.content,
                        subtitleStyle = MaterialTheme.typography.bodyMedium,
                    )
            }

            val imageConfig = state.successConfig.imageConfig
            // weight(1f) gives this box all the height the header and buttons leave, and the image
            // is centered inside that space.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // The checks run in order and the first match wins. A DRAWABLE type with a null
                // drawableRes, or any type not listed here, leaves the box empty, but it still
                // takes its weighted space.
                if (imageConfig.type == SuccessUIConfig.ImageConfig.Type.DEFAULT)
                    Image(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = imageConfig.contentDescription,
                        modifier = Modifier.fillMaxWidth(0.6f),
                        contentScale = ContentScale.FillWidth,
                    )
                else if (imageConfig.type == SuccessUIConfig.ImageConfig.Type.GRADIENT_BADGE)
                    // The badge draws its own icon with no content description, so
                    // imageConfig.contentDescription is not used for this type.
                    GradientSuccessBadge()
                else if (imageConfig.type == SuccessUIConfig.ImageConfig.Type.LARGE_CHECK)
                    // The icon's height is half the box's height, and aspectRatio(1f) makes its
                    // width match, so the check scales with the space the header and buttons
                    // leave.
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = imageConfig.contentDescription,
                        modifier = Modifier
                            .fillMaxHeight(0.5f)
                            .aspectRatio(ratio = 1f),
                        tint = Color.White,
                    )
                else if (imageConfig.type == SuccessUIConfig.ImageConfig.Type.DRAWABLE && imageConfig.drawableRes != null)
                    // The null check in the condition lets drawableRes be passed here as a
                    // non-null resource id.
                    Image(
                        painter = painterResource(imageConfig.drawableRes),
                        contentDescription = imageConfig.contentDescription,
                        modifier = Modifier.fillMaxWidth(0.25f),
                        contentScale = ContentScale.FillWidth
                    )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Buttons appear in list order, 10.dp apart; an empty list shows no buttons.
                state.successConfig.buttonConfig.forEach {
                    Button(onEventSent, it)
                }
            }
        }
    }

    // Keyed on Unit, so the collector starts once when this view enters composition and is not
    // restarted on recomposition. It stops when the view leaves composition. It sits after the
    // layout branch, so both layouts get it. Effects that are not Navigation are dropped here.
    LaunchedEffect(Unit) {
        effectFlow.onEach { effect ->
            if (effect is Effect.Navigation) onNavigationRequested(effect)
        }.collect()
    }
}

/**
 * Layout for the presentation case: a gradient background, then a rounded translucent panel
 * holding the check badge, title and content, then the buttons.
 */
@Composable
private fun ModernPresentationSuccessScreen(
    state: State,
    onEventSent: (event: Event) -> Unit,
    paddingValues: PaddingValues,
) {
    val panelShape = RoundedCornerShape(24.dp)

    // The background is drawn before padding is applied, so the gradient fills the whole screen.
    // The inner padding then insets only the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        androidx.compose.ui.graphics.Color(0xFF21144A),
                        androidx.compose.ui.graphics.Color(0xFF35206F),
                        androidx.compose.ui.graphics.Color(0xFF51399E),
                    )
                )
            )
            .padding(paddingValues)
            .padding(horizontal = 22.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // SpaceBetween with three children puts the 12.dp spacer at the top, the panel in the
        // middle and the buttons at the bottom.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(12.dp))

            // clip comes before background so the fill follows the rounded shape. The border uses
            // the same shape, and the padding comes last so it only insets the panel's contents.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(panelShape)
                    .background(androidx.compose.ui.graphics.Color(0xFF120B2D).copy(alpha = 0.72f))
                    .border(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.16f), panelShape)
                    .padding(horizontal = 22.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(92.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    androidx.compose.ui.graphics.Color(0xFF22C55E),
                                    androidx.compose.ui.graphics.Color(0xFF7DD3FC),
                                )
                            )
                        )
                        .border(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.34f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon's description comes from imageConfig, but this layout ignores
                    // imageConfig.type.
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = state.successConfig.imageConfig.contentDescription,
                        modifier = Modifier.size(54.dp),
                        tint = androidx.compose.ui.graphics.Color.White,
                    )
                }

                Spacer(modifier = Modifier.height(22.dp))

                // This layout is only chosen when the title equals the fixed string, so orEmpty
                // only turns the nullable type into a String here.
                Text(
                    text = state.successConfig.headerConfig?.title.orEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.headlineMedium.copy(
                        color = androidx.compose.ui.graphics.Color.White,
                        textAlign = TextAlign.Center,
                        lineHeight = 34.sp,
                    ),
                )

                Spacer(modifier = Modifier.height(10.dp))

                // The content text uses white at reduced alpha so it reads as secondary to the
                // full-white title above.
                Text(
                    text = state.successConfig.content,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.78f),
                        textAlign = TextAlign.Center,
                        lineHeight = 25.sp,
                    ),
                )
            }

            // Same button list as the default layout, rendered the same way through Button.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                state.successConfig.buttonConfig.forEach {
                    Button(onEventSent, it)
                }
            }
        }
    }
}

/**
 * 124.dp circular badge with a diagonal gradient and a white check. Its first color always comes
 * from AppColors.lightColorScheme, whatever the current theme.
 */
@Composable
private fun GradientSuccessBadge() {
    Box(
        modifier = Modifier
            .size(124.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        AppColors.lightColorScheme.primary,
                        androidx.compose.ui.graphics.Color(0xFF8F79FF),
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }
}

/**
 * Maps one ButtonConfig to a full-width button whose look depends on its style. A click sends
 * ButtonClicked with the whole config, and the view model decides what it does.
 */
@Composable
private fun Button(
    onEventSent: (event: Event) -> Unit,
    config: SuccessUIConfig.ButtonConfig,
) {
    when (config.style) {
        SuccessUIConfig.ButtonConfig.Style.PRIMARY ->
            WrapPrimaryButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = { onEventSent(Event.ButtonClicked(config)) },
            ) {
                ButtonRow(config.text)
            }

        SuccessUIConfig.ButtonConfig.Style.OUTLINE ->
            WrapSecondaryButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = { onEventSent(Event.ButtonClicked(config)) },
            ) {
                ButtonRow(config.text)
            }
    }
}

/**
 * The Text is weighted inside a full-width Row, so it spans the button's width and
 * TextAlign.Center centers the label within it.
 */
@Composable
private fun ButtonRow(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = text, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
    }
}
