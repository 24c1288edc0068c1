/*
 * Koin module for the UI layer. It scans its package for annotated definitions and declares the
 * router host, built with the analytics controller, and the web navigation service as singletons.
 * UiSerializer is a factory, so each injection gets a new one.
 */
package lv.sollevel.uilogic.di

import lv.sollevel.analyticslogic.controller.AnalyticsController
import lv.sollevel.uilogic.navigation.RouterHost
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.uilogic.serializer.UiSerializer
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.uilogic"]
)
@Module
class LogicUiModule

@Single
fun provideRouterHost(analyticsController: AnalyticsController): RouterHost = RouterHost(analyticsController)

@Single
fun provideWebNavigationService(): WebNavigationService = WebNavigationService()

@Factory
fun provideUiSerializer(): UiSerializer = UiSerializer()
