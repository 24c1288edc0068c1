package lv.sollevel.edim

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import lv.sollevel.commonfeature.router.featureCommonGraph
import lv.sollevel.corelogic.security.SecurityInteractor
import lv.sollevel.resourceslogic.theme.ThemeManager
import lv.sollevel.startupfeature.ui.SplashScreen
import lv.sollevel.uilogic.navigation.StartupScreens
import lv.sollevel.webfeature.router.featureWebGraph
import org.koin.android.ext.android.get
import org.koin.androidx.compose.koinViewModel

/**
 * The launcher activity: the app's theme and navigation graph, starting at the splash (or at a deep link's screen).
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A deep link passes the launch's device check: on a device that fails it the link is dropped
        // and the app starts at the splash, which shows the security error.
        if (intent.data != null && get<SecurityInteractor>().checkDevice() != null) intent = Intent(this, MainActivity::class.java)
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
