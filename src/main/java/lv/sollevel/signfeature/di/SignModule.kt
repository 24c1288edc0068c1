/*
 * Koin wiring for the signing feature: the app shares one FilePickerHelper, while each injection
 * gets a new SignDocumentInteractor or EParakstIdentitiesInteractor. These top-level functions
 * build each object from the Context, WalletApiClient, ResourceProvider and LogController that
 * Koin supplies.
 */
package lv.sollevel.signfeature.di

import android.content.Context
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.signfeature.interactor.EParakstIdentitiesInteractor
import lv.sollevel.signfeature.interactor.SignDocumentInteractor
import lv.sollevel.signfeature.util.FilePickerHelper
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.signfeature"]
)
@Module
class SignModule

/**
 * Single, so every SignDocumentInteractor picks files through this same helper instance.
 */
@Single
fun provideFilePickerHelper(context: Context): FilePickerHelper = FilePickerHelper(context)

/**
 * Factory: each injection builds a fresh interactor around the shared file picker.
 */
@Factory
fun provideSignDocumentInteractor(
    context: Context,
    walletApiClient: WalletApiClient,
    resourceProvider: ResourceProvider,
    logController: LogController,
    filePickerHelper: FilePickerHelper,
): SignDocumentInteractor = SignDocumentInteractor(context, walletApiClient, resourceProvider, logController, filePickerHelper)

@Factory
fun provideEParakstIdentitiesInteractor(
    walletApiClient: WalletApiClient,
    resourceProvider: ResourceProvider,
    logController: LogController,
): EParakstIdentitiesInteractor = EParakstIdentitiesInteractor(walletApiClient, resourceProvider, logController)
