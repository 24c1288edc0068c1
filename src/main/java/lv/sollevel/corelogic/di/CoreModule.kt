package lv.sollevel.corelogic.di

import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module

/**
 * Koin generates definitions for annotated classes anywhere under lv.sollevel.corelogic, including
 * subpackages.
 */
@ComponentScan(
    value = ["lv.sollevel.corelogic"]
)
@Module
class CoreModule
