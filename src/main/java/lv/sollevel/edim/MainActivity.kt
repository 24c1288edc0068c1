package lv.sollevel.edim

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import lv.sollevel.commonfeature.router.featureCommonGraph
import lv.sollevel.resourceslogic.theme.ThemeManager
import lv.sollevel.startupfeature.ui.SplashScreen
import lv.sollevel.uilogic.navigation.StartupScreens
import lv.sollevel.webfeature.router.featureWebGraph
import org.koin.androidx.compose.koinViewModel

/**
 * The launcher activity: the app's theme and navigation graph, starting at the splash.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ThemeManager.getInstance().Theme {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = StartupScreens.Splash.screenRoute) {
                    composable(StartupScreens.Splash.screenRoute) { SplashScreen(navController, koinViewModel()) }
                    featureCommonGraph(navController)
                    featureWebGraph(navController)
                }
            }
        }
    }
}
