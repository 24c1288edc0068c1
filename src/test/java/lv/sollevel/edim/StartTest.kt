/*
 * Boots the real application and MainActivity under Robolectric to check the startup security
 * gates and several navigation paths. The application starts Koin itself when created, so tests
 * read it from GlobalContext, and tearDown stops it so the next test's application can start it
 * anew. Robolectric reports no screen lock unless a test sets one through the KeyguardManager
 * shadow, and the build tags decide whether the device counts as rooted. A final check confirms
 * that every definition in the loaded modules resolves.
 */
package lv.sollevel.edim

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import lv.sollevel.commonfeature.features.success.SuccessUIConfig
import lv.sollevel.commonfeature.features.success.SuccessUIConfig.ButtonConfig
import lv.sollevel.commonfeature.router.featureCommonGraph
import lv.sollevel.corelogic.di.getOrCreatePresentationScope
import lv.sollevel.startupfeature.interactor.SplashInteractor
import lv.sollevel.uilogic.navigation.CommonScreens
import lv.sollevel.uilogic.navigation.generateComposableNavigationLink
import lv.sollevel.uilogic.serializer.UiSerializer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import testsupport.assumeRealmLoads

@RunWith(RobolectricTestRunner::class)
@Config(application = EdimApplication::class)
class StartTest {

    @get:Rule
    val compose = createComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun onARootedDeviceTheSplashLeadsToTheSecurityErrorWhoseCloseFinishesTheApp() {
        // The test-keys build tag makes the device count as rooted, so the splash must route to
        // the SEC_001 error.
        ShadowBuild.setTags("test-keys")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("The device appears to be rooted. Code: SEC_001").assertExists()
            compose.onNodeWithText("Close").performClick()
            // Close finishes the activity itself.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun aDeepLinkOnADeviceWithoutScreenLockShowsTheSecurityErrorAsTheLaunchDoes() {
        // (Not through ActivityScenario: it knows its activity by the intent, which the app leaves for the launch's.)
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("openid4vp://?request_uri=https%3A%2F%2Fverifier.example%2Fr"))).setup()
        // No screen lock is set, so the deep link still ends on the SEC_002 error, as a normal
        // launch does.
        compose.onNodeWithText("Set up a screen lock to use the wallet. Code: SEC_002").assertExists()
    }

    /** Left out, the argument takes its empty value: the link opens its own screen, not the presentation request. */
    @Test
    fun theCommonGraphsDeepLinkOpensItsScreenWithoutItsArgument() {
        // With a screen lock set, the link's QR_SCAN route opens the QR scanning prompt.
        shadowOf(ApplicationProvider.getApplicationContext<EdimApplication>().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("nobid.lv://QR_SCAN"))).use {
            compose.onNodeWithText("Notēmē kameru uz QR kodu.").assertExists()
        }
    }

    /** Every definition of the modules the app loads, in its scope (the presentation one open), with an empty config string where one is asked. */
    @OptIn(KoinInternalApi::class)
    @Test
    fun everyDefinitionOfTheLoadedModulesResolves() {
        assumeRealmLoads()
        val koin = GlobalContext.get()
        // Collects a module with its included ones, recursively, so nested modules are checked
        // too.
        fun Module.withIncluded(): List<Module> = listOf(this) + includedModules.flatMap { it.withIncluded() }
        // distinct keeps a definition bound to several types from being checked more than once.
        val definitions = appModules().flatMap { it.withIncluded() }.flatMap { it.mappings.values }.map { it.beanDefinition }.distinct()
        // Opened up front, so presentation-scoped definitions have a live scope to resolve in.
        val presentation = getOrCreatePresentationScope()
        // Root and presentation definitions use those open scopes; any other scope is created on
        // demand, with its qualifier's value as id.
        definitions.forEach { definition ->
            val scope = when (definition.scopeQualifier) {
                koin.scopeRegistry.rootScope.scopeQualifier -> koin.scopeRegistry.rootScope
                presentation.scopeQualifier -> presentation
                else -> koin.getOrCreateScope(definition.scopeQualifier.value, definition.scopeQualifier)
            }
            // Fetches each definition by its primary type and qualifier, passing "" as the
            // parameter to those that take one.
            assertNotNull(scope.get<Any>(definition.primaryType, definition.qualifier) { parametersOf("") })
        }
    }

    @Test
    fun splashSendsADeviceWithoutScreenLockToTheSecurityErrorAndASecureOneToTheWebShell() {
        val splash = GlobalContext.get().get<SplashInteractor>()
        // The same interactor answers differently once a screen lock is set, so the route is
        // decided per call.
        assertEquals("SECURITY_ERROR?reason=NO_SCREEN_LOCK", splash.getAfterSplashRoute())

        val keyguard = ApplicationProvider.getApplicationContext<EdimApplication>().getSystemService(KeyguardManager::class.java)
        shadowOf(keyguard).setIsDeviceSecure(true)
        assertEquals("DASHBOARD", splash.getAfterSplashRoute())
    }

    @Test
    fun successScreenShowsItsConfigAndItsPrimaryButtonNavigatesAsConfigured() {
        val config = SuccessUIConfig(
            centered = true,
            headerConfig = SuccessUIConfig.HeaderConfig("Document added"),
            content = "Your PID is in the wallet",
            imageConfig = SuccessUIConfig.ImageConfig(SuccessUIConfig.ImageConfig.Type.DEFAULT),
            buttonConfig = listOf(
                ButtonConfig("Continue", ButtonConfig.Style.PRIMARY, SuccessUIConfig.Navigation(SuccessUIConfig.Navigation.Type.SWITCH_SCREEN, "DONE"))
            ),
        )
        // The config travels in the link as base64 under the parser's key, which is the form the
        // success screen decodes.
        val link = CommonScreens.Success.generateComposableNavigationLink(
            "${SuccessUIConfig.Parser.serializedKeyName}=${UiSerializer().toBase64(config)}"
        )
        compose.setContent {
            val navController = rememberNavController()
            // HOME is only a starting point; DONE is where the config's button should lead.
            NavHost(navController, startDestination = "HOME") {
                composable("HOME") { Text("home") }
                composable("DONE") { Text("done") }
                featureCommonGraph(navController)
            }
            // Runs once after the first composition, when the NavHost already has its graph.
            LaunchedEffect(Unit) { navController.navigate(link) }
        }

        compose.onNodeWithText("Document added").assertExists()
        // The PRIMARY button, set to SWITCH_SCREEN to DONE, must land on the DONE destination.
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("done").assertExists()
    }
}
