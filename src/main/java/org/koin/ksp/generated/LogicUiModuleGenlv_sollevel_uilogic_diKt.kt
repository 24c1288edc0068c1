/*
 * Registers a Koin module of UI helpers: RouterHost and WebNavigationService are singletons built
 * on first request, while UiSerializer is a factory made anew on each lookup.
 */
package org.koin.ksp.generated

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val lv_sollevel_uilogic_di_LogicUiModule: Module = module {
    // The AnalyticsController must be bound by another loaded module, or Koin throws when
    // RouterHost is first resolved.
    single<lv.sollevel.uilogic.navigation.RouterHost>(qualifier = null, createdAtStart = false) {
            lv.sollevel.uilogic.di.provideRouterHost(get<lv.sollevel.analyticslogic.controller.AnalyticsController>())
    } bind lv.sollevel.uilogic.navigation.RouterHost::class
    single<lv.sollevel.uilogic.navigation.WebNavigationService>(qualifier = null, createdAtStart = false) {
            lv.sollevel.uilogic.di.provideWebNavigationService()
    } bind lv.sollevel.uilogic.navigation.WebNavigationService::class
    factory<lv.sollevel.uilogic.serializer.UiSerializer>(qualifier = null) {
            lv.sollevel.uilogic.di.provideUiSerializer()
    } bind lv.sollevel.uilogic.serializer.UiSerializer::class
}

public fun lv.sollevel.uilogic.di.LogicUiModule.getModule(): Module = lv_sollevel_uilogic_di_LogicUiModule
