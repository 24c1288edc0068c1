/*
 * Registers the analytics config, the analytics controller and the crashlytics provider as Koin
 * singletons, each made by a provide function. With createdAtStart = false, each single is built
 * on its first request and then reused for the life of the container. The first request for the
 * controller also builds the config, because it resolves AnalyticsConfig from this same module.
 */
package org.koin.ksp.generated

import lv.sollevel.analyticslogic.config.AnalyticsConfig
import lv.sollevel.analyticslogic.controller.AnalyticsController
import lv.sollevel.analyticslogic.di.LogicAnalyticsModule
import lv.sollevel.analyticslogic.di.provideAnalyticsConfig
import lv.sollevel.analyticslogic.di.provideAnalyticsController
import lv.sollevel.analyticslogic.di.provideCrashlyticsProvider
import lv.sollevel.analyticslogic.provider.CrashlyticsProvider
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

public val LogicAnalyticsModule.module: Module
  get() = lv_sollevel_analyticslogic_di_LogicAnalyticsModule

public val lv_sollevel_analyticslogic_di_LogicAnalyticsModule: Module = module(createdAtStart = false) {
  // Needs nothing from the container, so the config can always be built once this module is
  // loaded.
  val analyticsConfigDefinition: Scope.(ParametersHolder) -> AnalyticsConfig = {
      _: ParametersHolder ->
    provideAnalyticsConfig()
  }
  single(definition = analyticsConfigDefinition) bind AnalyticsConfig::class
  // Receives the single config instance, so the controller and any other consumer of
  // AnalyticsConfig see the same object.
  val analyticsControllerDefinition: Scope.(ParametersHolder) -> AnalyticsController = {
      _: ParametersHolder ->
    provideAnalyticsController(get<AnalyticsConfig>(null, null))
  }
  single(definition = analyticsControllerDefinition) bind AnalyticsController::class
  val crashlyticsProviderDefinition: Scope.(ParametersHolder) -> CrashlyticsProvider = {
      _: ParametersHolder ->
    provideCrashlyticsProvider()
  }
  single(definition = crashlyticsProviderDefinition) bind CrashlyticsProvider::class
}
