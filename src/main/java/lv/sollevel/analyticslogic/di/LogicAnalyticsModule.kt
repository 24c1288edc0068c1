/*
 * Koin module of the analytics package. It scans that package, and its three @Single functions
 * declare one shared instance each of the config, the controller built on that config, and the
 * crash-reporting provider.
 */
package lv.sollevel.analyticslogic.di

import lv.sollevel.analyticslogic.config.AnalyticsConfig
import lv.sollevel.analyticslogic.controller.AnalyticsController
import lv.sollevel.analyticslogic.provider.CrashlyticsProvider
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.analyticslogic"]
)
@Module
class LogicAnalyticsModule

@Single
fun provideAnalyticsConfig(): AnalyticsConfig = AnalyticsConfig()

/**
 * Koin passes in the singleton AnalyticsConfig from the function above, so the controller and any
 * other injection point share one config object.
 */
@Single
fun provideAnalyticsController(analyticsConfig: AnalyticsConfig): AnalyticsController =
    AnalyticsController(analyticsConfig)

@Single
fun provideCrashlyticsProvider(): CrashlyticsProvider = CrashlyticsProvider()
