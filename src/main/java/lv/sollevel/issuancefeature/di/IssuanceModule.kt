/*
 * Koin wiring for the issuance feature. The annotated class scans the issuance package, and four
 * top-level factories build its interactors. Each factory declares more parameters than the
 * constructor it calls uses. Koin resolves every declared parameter, so each of those types needs
 * a definition even when the value is dropped. As factories, they give a new interactor to each
 * injection, so no interactor instance is shared between its users.
 */
package lv.sollevel.issuancefeature.di

import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.issuancefeature.ui.document.add.AddDocumentInteractor
import lv.sollevel.issuancefeature.ui.document.details.DocumentDetailsInteractor
import lv.sollevel.issuancefeature.ui.document.offer.DocumentOfferInteractor
import lv.sollevel.issuancefeature.ui.success.SuccessInteractor
import lv.sollevel.networklogic.api.attestation.AttestationApiClient
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.BookmarkStorageController
import lv.sollevel.uilogic.serializer.UiSerializer
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module

/**
 * Makes the generated module include the annotated definitions under lv.sollevel.issuancefeature.
 */
@ComponentScan(
    value = ["lv.sollevel.issuancefeature"]
)
@Module
class IssuanceModule

// The interactors take what they use of the dependencies the generated module hands in.

@Factory
fun provideAddDocumentInteractor(
    walletCoreDocumentsController: WalletCoreDocumentsController,
    resourceProvider: ResourceProvider,
    deviceAuthenticationInteractor: DeviceAuthenticationInteractor,
    uiSerializer: UiSerializer,
    walletApiClient: WalletApiClient,
    attestationApiClient: AttestationApiClient,
    secureAreaRepository: SecureAreaRepository,
): AddDocumentInteractor = AddDocumentInteractor(walletCoreDocumentsController, resourceProvider)

/**
 * SuccessInteractor is built with no arguments. Both parameters are still resolved and then
 * dropped.
 */
@Factory
fun provideSuccessInteractor(
    resourceProvider: ResourceProvider,
    walletCoreDocumentsController: WalletCoreDocumentsController,
): SuccessInteractor = SuccessInteractor()

/**
 * Of eight dependencies only the documents controller and the two API clients reach
 * DocumentOfferInteractor, which uses the clients for the PhotoID and PID offers.
 */
@Factory
fun provideDocumentOfferInteractor(
    walletCoreDocumentsController: WalletCoreDocumentsController,
    resourceProvider: ResourceProvider,
    deviceAuthenticationInteractor: DeviceAuthenticationInteractor,
    uiSerializer: UiSerializer,
    authService: AuthService,
    walletApiClient: WalletApiClient,
    attestationApiClient: AttestationApiClient,
    secureAreaRepository: SecureAreaRepository,
): DocumentOfferInteractor = DocumentOfferInteractor(walletCoreDocumentsController, walletApiClient, attestationApiClient)

/**
 * All three parameters pass straight through, in the constructor's order.
 */
@Factory
fun provideDocumentDetailsInteractor(
    walletCoreDocumentsController: WalletCoreDocumentsController,
    resourceProvider: ResourceProvider,
    bookmarkStorageController: BookmarkStorageController,
): DocumentDetailsInteractor = DocumentDetailsInteractor(walletCoreDocumentsController, resourceProvider, bookmarkStorageController)
