package lv.sollevel.analyticslogic.config

/**
 * Settings of screen and event analytics.
 */
class AnalyticsConfig
