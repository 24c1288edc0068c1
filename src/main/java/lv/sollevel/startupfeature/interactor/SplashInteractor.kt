package lv.sollevel.startupfeature.interactor

import lv.sollevel.businesslogic.config.ConfigLogic
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.corelogic.security.SecurityInteractor
import lv.sollevel.uilogic.navigation.CommonScreens
import lv.sollevel.uilogic.navigation.DashboardScreens
import lv.sollevel.uilogic.navigation.generateComposableNavigationLink

/**
 * Where the app goes after the splash: the security error screen with the reason when the device
 * fails a security check, otherwise the web shell (its dashboard route).
 */
class SplashInteractor(
    private val securityInteractor: SecurityInteractor,
    private val configLogic: ConfigLogic,
    private val logController: LogController,
) {

    fun getAfterSplashRoute(): String {
        val reason = securityInteractor.checkDevice()
        val route = if (reason != null) {
            CommonScreens.SecurityError.generateComposableNavigationLink("reason=${reason.name}")
        } else {
            DashboardScreens.Dashboard.screenRoute
        }
        logController.i { "Start ${configLogic.appFlavor} ${configLogic.appBuildType} ${configLogic.appVersion} -> $route" }
        return route
    }
}
