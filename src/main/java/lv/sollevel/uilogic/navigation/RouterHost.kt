package lv.sollevel.uilogic.navigation

import lv.sollevel.analyticslogic.controller.AnalyticsController

/**
 * Hosts the app's navigation graph and reports the screens shown to analytics.
 */
class RouterHost(private val analyticsController: AnalyticsController)
