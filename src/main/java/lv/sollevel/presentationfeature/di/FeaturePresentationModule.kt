/*
 * Plain factory functions that build the presentation interactors from their controllers and
 * helpers. Unlike NetworkModule's providers, none carries a Koin definition annotation.
 * PresentationBridge resolves the request and loading interactors from Koin and gets the payment
 * interactor through its constructor.
 */
package lv.sollevel.presentationfeature.di

import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.controller.WalletCorePresentationController
import lv.sollevel.networklogic.api.payment.PaymentApiClient
import lv.sollevel.presentationfeature.interactor.PaymentPresentationInteractor
import lv.sollevel.presentationfeature.interactor.PresentationLoadingInteractor
import lv.sollevel.presentationfeature.interactor.PresentationRequestInteractor
import lv.sollevel.resourceslogic.provider.ResourceProvider
import org.koin.core.annotation.Module

/**
 * The class carries only the Koin module annotation.
 */
@Module
class FeaturePresentationModule

/**
 * PresentationBridge calls getRequestData on this interactor when a presentation request is
 * loaded.
 */
fun providePresentationRequestInteractor(
    resourceProvider: ResourceProvider,
    walletCoreDocumentsController: WalletCoreDocumentsController,
    walletCorePresentationController: WalletCorePresentationController,
): PresentationRequestInteractor =
    PresentationRequestInteractor(resourceProvider, walletCoreDocumentsController, walletCorePresentationController)

/**
 * PresentationBridge collects this interactor's observeResponse flow after the user confirms.
 */
fun providePresentationLoadingInteractor(
    walletCorePresentationController: WalletCorePresentationController,
    deviceAuthenticationInteractor: DeviceAuthenticationInteractor,
): PresentationLoadingInteractor = PresentationLoadingInteractor(walletCorePresentationController, deviceAuthenticationInteractor)

/**
 * The interactor polls the payment status through PaymentApiClient.getPaymentStatus until the
 * status stops being pending.
 */
fun providePaymentPresentationInteractor(paymentApiClient: PaymentApiClient): PaymentPresentationInteractor =
    PaymentPresentationInteractor(paymentApiClient)
