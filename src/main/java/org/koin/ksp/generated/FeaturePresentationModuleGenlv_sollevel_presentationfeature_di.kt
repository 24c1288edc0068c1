/*
 * Defines a Koin module that builds three presentation interactors through their provide
 * functions. The request and loading interactors take their WalletCorePresentationController from
 * the scope with id presentation_scope_id, not from the root container, so both get the controller
 * held by that scope. The payment interactor needs only the PaymentApiClient. The module is
 * exposed on FeaturePresentationModule.
 */
package org.koin.ksp.generated

import lv.sollevel.presentationfeature.di.FeaturePresentationModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val lv_sollevel_presentationfeature_di_FeaturePresentationModule: Module = module {
	factory<lv.sollevel.presentationfeature.interactor.PresentationRequestInteractor>() {
		lv.sollevel.presentationfeature.di.providePresentationRequestInteractor(get<lv.sollevel.resourceslogic.provider.ResourceProvider>(),
			get<lv.sollevel.corelogic.controller.WalletCoreDocumentsController>(),
			getScope("presentation_scope_id").get<lv.sollevel.corelogic.controller.WalletCorePresentationController>())
	} bind(lv.sollevel.presentationfeature.interactor.PresentationRequestInteractor::class)
	factory<lv.sollevel.presentationfeature.interactor.PresentationLoadingInteractor>() {
		lv.sollevel.presentationfeature.di.providePresentationLoadingInteractor(getScope("presentation_scope_id").get<lv.sollevel.corelogic.controller.WalletCorePresentationController>(),
			get<lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor>())
	} bind(lv.sollevel.presentationfeature.interactor.PresentationLoadingInteractor::class)
	factory<lv.sollevel.presentationfeature.interactor.PaymentPresentationInteractor>() {
		lv.sollevel.presentationfeature.di.providePaymentPresentationInteractor(get<lv.sollevel.networklogic.api.payment.PaymentApiClient>())
	} bind(lv.sollevel.presentationfeature.interactor.PaymentPresentationInteractor::class)
}

public val FeaturePresentationModule.module: Module get() = lv_sollevel_presentationfeature_di_FeaturePresentationModule
