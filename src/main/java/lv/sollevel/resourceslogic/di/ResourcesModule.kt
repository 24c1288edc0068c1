/*
 * Koin module for the resources package: scans lv.sollevel.resourceslogic and provides one
 * app-wide ResourceProvider built on the injected Context.
 */
package lv.sollevel.resourceslogic.di

import android.content.Context
import lv.sollevel.resourceslogic.provider.ResourceProvider
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.resourceslogic"]
)
@Module
class ResourcesModule

@Single
fun provideResourceProvider(context: Context): ResourceProvider = ResourceProvider(context)
