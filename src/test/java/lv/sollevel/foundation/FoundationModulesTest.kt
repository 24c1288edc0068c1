/*
 * Two Robolectric tests check the foundation layer. The first starts Koin with seven logic modules
 * and an Android context, resolves every distinct primary type it registered and checks their
 * count. The second renders ContentScreen with an error config and checks that the error replaces
 * the content and that its retry control calls back. tearDown stops the global Koin context after
 * each test, so each test's startKoin begins from an empty container.
 */
package lv.sollevel.foundation

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import lv.sollevel.analyticslogic.di.LogicAnalyticsModule
import lv.sollevel.authlogic.di.LogicAuthModule
import lv.sollevel.businesslogic.di.BusinessModule
import lv.sollevel.resourceslogic.di.ResourcesModule
import lv.sollevel.storagelogic.di.LogicStorageModule
import lv.sollevel.uilogic.components.content.ContentErrorConfig
import lv.sollevel.uilogic.components.content.ContentScreen
import lv.sollevel.uilogic.components.content.LoadingType
import lv.sollevel.networklogic.di.NetworkModule
import lv.sollevel.uilogic.di.LogicUiModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.ksp.generated.getModule
import org.koin.ksp.generated.module
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoundationModulesTest {

    @get:Rule
    val compose = createComposeRule()

    @After
    fun tearDown() {
        // startKoin fails if a global Koin context is already running, so it is stopped after
        // every test, including the one that never started it.
        stopKoin()
    }

    @OptIn(KoinInternalApi::class)
    @Test
    fun everyFoundationDefinitionResolves() {
        // The .koin at the end keeps the started container for direct registry access below.
        val koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(
                BusinessModule().module,
                LogicAnalyticsModule().module,
                LogicAuthModule().module,
                ResourcesModule().getModule(),
                LogicUiModule().getModule(),
                NetworkModule().module,
                LogicStorageModule().getModule(),
            )
        }.koin

        // The registry can hold one factory under more than one key, such as a secondary bound
        // type. Mapping each factory to its primary type and taking distinct counts each type
        // once.
        val types = koin.instanceRegistry.instances.values.map { it.beanDefinition.primaryType }.distinct()
        // get throws when a definition or one of its dependencies cannot be built, so any
        // unresolvable definition fails the test here.
        types.forEach { koin.get<Any>(it) }
        // 37 definitions of the seven modules, and the Context that androidContext declares
        assertEquals(38, types.size)
    }

    @Test
    fun errorContentReplacesTheScreenAndOffersRetry() {
        var retries = 0
        compose.setContent {
            // LoadingType.NONE keeps loading out of the picture, so only the error config decides
            // whether the content lambda is shown.
            ContentScreen(isLoading = LoadingType.NONE, contentErrorConfig = ContentErrorConfig(errorTitle = "Offline", onRetry = { retries++ })) {
                Text("documents")
            }
        }

        compose.onNodeWithText("Offline").assertExists()
        compose.onNodeWithText("documents").assertDoesNotExist()
        // The matcher needs both the text and a click action, so a plain label reading Try again
        // would not match.
        compose.onNode(hasText("Try again") and hasClickAction()).performClick()
        // One click must produce exactly one onRetry call, counted in the local retries variable.
        assertEquals(1, retries)
    }
}
