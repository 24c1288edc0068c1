package lv.sollevel.analyticslogic.controller

import lv.sollevel.analyticslogic.config.AnalyticsConfig

/**
 * Screen and event analytics.
 */
class AnalyticsController(private val analyticsConfig: AnalyticsConfig)
