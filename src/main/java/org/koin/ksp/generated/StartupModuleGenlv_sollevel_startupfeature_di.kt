/*
 * Builds the startup feature's Koin module, which holds a splash view model, one shared onboarding
 * coordinator and a splash interactor. Each provider's arguments are resolved by type through
 * get().
 */
package org.koin.ksp.generated

import lv.sollevel.commonfeature.features.user.onboarding.OnboardingCoordinator
import lv.sollevel.startupfeature.di.StartupModule
import lv.sollevel.startupfeature.di.provideOnboardingCoordinator
import lv.sollevel.startupfeature.di.provideSplashInteractor
import lv.sollevel.startupfeature.interactor.SplashInteractor
import lv.sollevel.startupfeature.ui.SplashViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val StartupModule.module: Module
    get() = lv_sollevel_startupfeature_di_StartupModule

public val lv_sollevel_startupfeature_di_StartupModule: Module = module(
  createdAtStart = false) {
  // Koin's viewModel definition hands this instance to Android's ViewModel lifecycle, so it is not
  // a plain singleton.
  viewModel {SplashViewModel(get())}
  // This is a lazy single, so every consumer of OnboardingCoordinator gets the same instance.
  single {provideOnboardingCoordinator(get(),get(),get(),get(),get())}.bind(OnboardingCoordinator::class)
  // A factory makes a fresh interactor per lookup, and it needs all six argument types to be
  // resolvable.
  factory {provideSplashInteractor(get(),get(),get(),get(),get(),get())}.bind(SplashInteractor::class)
}
