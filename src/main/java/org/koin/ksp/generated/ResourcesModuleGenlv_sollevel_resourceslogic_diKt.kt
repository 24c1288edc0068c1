/*
 * Registers a Koin module holding one lazily created ResourceProvider singleton, built from the
 * Android Context that must already be bound in the container.
 */
package org.koin.ksp.generated

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val lv_sollevel_resourceslogic_di_ResourcesModule: Module = module {
    single<lv.sollevel.resourceslogic.provider.ResourceProvider>(qualifier = null, createdAtStart = false) {
            lv.sollevel.resourceslogic.di.provideResourceProvider(get<android.content.Context>())
    } bind lv.sollevel.resourceslogic.provider.ResourceProvider::class
}

public fun lv.sollevel.resourceslogic.di.ResourcesModule.getModule(): Module =
    lv_sollevel_resourceslogic_di_ResourcesModule
