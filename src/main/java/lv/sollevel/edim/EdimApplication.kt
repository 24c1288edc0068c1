/*
 * Starts the app's dependency graph when the process starts. Koin is given the application context
 * and the module list from appModules. Once the graph exists it is used right away to fetch the
 * documents controller and pass all issued documents to DigitalRegistry. The order matters: the
 * registry refresh can only resolve the controller after startKoin has loaded the modules, so
 * moving it before startKoin, or dropping the module that defines the controller, breaks startup.
 */
package lv.sollevel.edim

import android.app.Application
import lv.sollevel.analyticslogic.di.LogicAnalyticsModule
import lv.sollevel.authlogic.di.LogicAuthModule
import lv.sollevel.businesslogic.di.BusinessModule
import lv.sollevel.commonfeature.di.CommonModule
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.dcapi.DigitalRegistry
import lv.sollevel.corelogic.di.CoreModule
import lv.sollevel.dashboard.di.FeatureDashboardModule
import lv.sollevel.issuancefeature.di.IssuanceModule
import lv.sollevel.networklogic.di.NetworkModule
import lv.sollevel.presentationfeature.di.FeaturePresentationModule
import lv.sollevel.resourceslogic.di.ResourcesModule
import lv.sollevel.signfeature.di.SignModule
import lv.sollevel.startupfeature.di.StartupModule
import lv.sollevel.storagelogic.di.LogicStorageModule
import lv.sollevel.transactionsfeature.di.FeatureTransactionsModule
import lv.sollevel.uilogic.di.LogicUiModule
import lv.sollevel.webbridge.di.WebBridgeModule
import lv.sollevel.webfeature.di.WebFeatureModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.ksp.generated.getModule
import org.koin.ksp.generated.module

/**
 * The app's start: Koin with the application context and every module of the app.
 */
class EdimApplication : Application() {

    override fun onCreate() {
        // The framework's own onCreate runs before the graph is built.
        super.onCreate()
        // startKoin returns the KoinApplication, and the run block works on its koin instance to
        // resolve the controller.
        startKoin {
            // Lets definitions that take a Context receive the Application.
            androidContext(this@EdimApplication)
            // Both .module and getModule() come from the generated Koin extensions for the
            // annotated module classes.
            modules(appModules())
        }.koin.run {
            // At every start the system credential registry gets the wallet's documents.
            DigitalRegistry.refresh(get<WalletCoreDocumentsController>().getAllIssuedDocuments())
        }
    }
}

/** Every Koin module the app loads, one a line. */
fun appModules(): List<Module> = listOf(
    BusinessModule().module,
    LogicAnalyticsModule().module,
    LogicAuthModule().module,
    ResourcesModule().getModule(),
    LogicUiModule().getModule(),
    LogicStorageModule().getModule(),
    NetworkModule().module,
    CoreModule().module,
    CommonModule().module,
    StartupModule().module,
    WebBridgeModule().module,
    WebFeatureModule().module,
    FeatureTransactionsModule().module,
    FeatureDashboardModule().module,
    IssuanceModule().module,
    SignModule().module,
    FeaturePresentationModule().module,
)
