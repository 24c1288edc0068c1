/*
 * Registers Koin factory definitions for the four issuance-screen interactors, each built by
 * passing dependencies looked up from the container to a matching provide function. Every
 * definition ignores its ParametersHolder and asks for dependencies with no qualifier, so one
 * unqualified definition of each dependency type must exist in some loaded module. Lookups run
 * only when an interactor is requested, so the order of declarations inside the block does not
 * matter. Because these are factories, each request builds a new interactor.
 */
package org.koin.ksp.generated

import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.issuancefeature.di.IssuanceModule
import lv.sollevel.issuancefeature.di.provideAddDocumentInteractor
import lv.sollevel.issuancefeature.di.provideDocumentDetailsInteractor
import lv.sollevel.issuancefeature.di.provideDocumentOfferInteractor
import lv.sollevel.issuancefeature.di.provideSuccessInteractor
import lv.sollevel.issuancefeature.ui.document.add.AddDocumentInteractor
import lv.sollevel.issuancefeature.ui.document.details.DocumentDetailsInteractor
import lv.sollevel.issuancefeature.ui.document.offer.DocumentOfferInteractor
import lv.sollevel.issuancefeature.ui.success.SuccessInteractor
import lv.sollevel.networklogic.api.attestation.AttestationApiClient
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.BookmarkStorageController
import lv.sollevel.uilogic.serializer.UiSerializer
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Lets callers load the module as IssuanceModule.module; each call returns the same top-level
 * Module value.
 */
public val IssuanceModule.module: Module
  get() = lv_sollevel_issuancefeature_di_IssuanceModule

/**
 * With createdAtStart = false nothing is built when the module loads; each interactor is built
 * only when requested.
 */
public val lv_sollevel_issuancefeature_di_IssuanceModule: Module = module(createdAtStart = false) {
  // Resolves seven dependencies; if any has no definition, the get call fails when the interactor
  // is requested, not when the module loads.
  val addDocumentInteractorDefinition: Scope.(ParametersHolder) -> AddDocumentInteractor = {
      _: ParametersHolder ->
    provideAddDocumentInteractor(get<WalletCoreDocumentsController>(null, null),
        get<ResourceProvider>(null, null),
        get<DeviceAuthenticationInteractor>(null, null), get<UiSerializer>(null, null),
        get<WalletApiClient>(null, null), get<AttestationApiClient>(null, null),
        get<SecureAreaRepository>(null, null))
  }
  // bind names the same type as the definition, so this factory is reachable only as
  // AddDocumentInteractor.
  factory(definition = addDocumentInteractorDefinition) bind AddDocumentInteractor::class
  val successInteractorDefinition: Scope.(ParametersHolder) -> SuccessInteractor = {
      _: ParametersHolder ->
    provideSuccessInteractor(get<ResourceProvider>(null, null),
        get<WalletCoreDocumentsController>(null, null))
  }
  factory(definition = successInteractorDefinition) bind SuccessInteractor::class
  // Takes the same dependencies as the add-document definition plus AuthService, eight in all, in
  // the order provideDocumentOfferInteractor declares them.
  val documentOfferInteractorDefinition: Scope.(ParametersHolder) -> DocumentOfferInteractor =
      {
      _: ParametersHolder ->
    provideDocumentOfferInteractor(get<WalletCoreDocumentsController>(null, null),
        get<ResourceProvider>(null, null),
        get<DeviceAuthenticationInteractor>(null, null), get<UiSerializer>(null, null),
        get<AuthService>(null, null), get<WalletApiClient>(null, null),
        get<AttestationApiClient>(null, null), get<SecureAreaRepository>(null, null))
  }
  factory(definition = documentOfferInteractorDefinition) bind DocumentOfferInteractor::class
  // Besides the documents controller and resources, this one needs BookmarkStorageController.
  val documentDetailsInteractorDefinition: Scope.(ParametersHolder) -> DocumentDetailsInteractor =
      {
      _: ParametersHolder ->
    provideDocumentDetailsInteractor(get<WalletCoreDocumentsController>(null, null),
        get<ResourceProvider>(null, null), get<BookmarkStorageController>(null, null))
  }
  // A new details interactor is made for each request, so the interactor itself is never shared
  // between callers.
  factory(definition = documentDetailsInteractorDefinition) bind DocumentDetailsInteractor::class
}
