/*
 * Builds the sign feature's Koin module, where provider functions get their arguments from get()
 * calls that Koin resolves by type at lookup time. SignModule.module returns the same top-level
 * Module object each time.
 */
package org.koin.ksp.generated

import lv.sollevel.signfeature.di.SignModule
import lv.sollevel.signfeature.di.provideEParakstIdentitiesInteractor
import lv.sollevel.signfeature.di.provideFilePickerHelper
import lv.sollevel.signfeature.di.provideSignDocumentInteractor
import lv.sollevel.signfeature.interactor.EParakstIdentitiesInteractor
import lv.sollevel.signfeature.interactor.SignDocumentInteractor
import lv.sollevel.signfeature.util.FilePickerHelper
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val SignModule.module: Module
    get() = lv_sollevel_signfeature_di_SignModule

public val lv_sollevel_signfeature_di_SignModule: Module = module(
  createdAtStart = false) {
  // A single is created lazily on its first lookup, since createdAtStart is false, and that one
  // instance is then reused.
  single {provideFilePickerHelper(get())}.bind(FilePickerHelper::class)
  // A factory builds a new interactor on every lookup, so all five get() types must be registered
  // in a loaded module.
  factory {provideSignDocumentInteractor(get(),get(),get(),get(),get())}.bind(SignDocumentInteractor::class)
  factory {provideEParakstIdentitiesInteractor(get(),get(),get())}.bind(EParakstIdentitiesInteractor::class)
}
