/*
 * Wires the wallet core into Koin: the module scans the corelogic package, and top-level provider
 * functions build the config, logging, secure area and the wallet. The WalletConfig turns the
 * environment into a documents directory, an issuer URL, raw reader certificate resources and a
 * demo-trust flag that is off only for the production config. The wallet is built from that
 * config, and the SecureAreaController is also handed out as the SecureAreaRepository. All
 * providers are singletons except the documents controller, which is built anew on each request,
 * and presentation work lives in one named scope that is reopened on demand.
 */
package lv.sollevel.corelogic.di

import android.content.Context
import com.android.identity.securearea.SecureArea
import com.android.identity.securearea.software.SoftwareSecureArea
import eu.europa.ec.eudi.wallet.EudiWallet
import eu.europa.ec.eudi.wallet.EudiWalletImpl
import eu.europa.ec.eudi.wallet.document.DocumentManagerImpl
import eu.europa.ec.eudi.wallet.internal.AptitudeDemoTrust
import eu.europa.ec.eudi.wallet.internal.DemoReaderWarning
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import lv.sollevel.businesslogic.config.EnvironmentConfig
import lv.sollevel.businesslogic.config.ProdEnvironmentConfig
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.corelogic.config.WalletConfig
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.controller.WalletCoreDocumentsControllerImpl
import lv.sollevel.corelogic.controller.WalletCoreLogController
import lv.sollevel.corelogic.controller.WalletCoreLogControllerImpl
import lv.sollevel.corelogic.security.SecureAreaController
import lv.sollevel.corelogic.trust.TrustRegistrySync
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.BookmarkStorageController
import lv.sollevel.storagelogic.controller.TransactionStorageController
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single
import org.koin.core.context.GlobalContext
import org.koin.core.scope.Scope

/**
 * Koin generates definitions for annotated classes anywhere under lv.sollevel.corelogic, including
 * subpackages.
 */
@ComponentScan(
    value = ["lv.sollevel.corelogic"]
)
@Module
class CoreModule

/**
 * Fixed id, so each call to getOrCreatePresentationScope returns the same scope until it is
 * closed.
 */
const val PRESENTATION_SCOPE_ID = "presentation_scope_id"

/** The open presentation scope, or a new one once the last was closed. */
fun getOrCreatePresentationScope(): Scope =
    GlobalContext.get().getOrCreateScope<WalletPresentationScope>(PRESENTATION_SCOPE_ID)

/**
 * The wallet, with the reader trust of the base certificates and the trust registry's snapshots,
 * which its sync keeps current from here on.
 */
@Single
fun provideEudiWallet(
    context: Context,
    walletConfig: WalletConfig,
    walletCoreLogController: WalletCoreLogController,
): EudiWallet {
    // Calls provideSecureArea directly rather than taking the injected SecureArea, so this
    // document manager gets its own SoftwareSecureArea instance over the same secure-area
    // directory.
    val wallet = EudiWalletImpl(
        DocumentManagerImpl(walletConfig.documentsStorageDir, provideSecureArea(context)),
        walletConfig.issuerUrl,
        walletCoreLogController,
    )
    // One X.509 factory parses every base certificate, and use closes each raw resource after
    // parsing; a resource that cannot be parsed as an X.509 certificate throws, and the wallet is
    // not created.
    val certificates = CertificateFactory.getInstance("X.509")
    val baseCertificates = walletConfig.readerTrustCertificates.map { id ->
        context.resources.openRawResource(id).use { certificates.generateCertificate(it) as X509Certificate }
    }
    TrustRegistrySync(context).applyCachedAndStart(wallet, baseCertificates)
    // Both demo switches follow the same flag, so they are on together in every non-production
    // environment and off together in production.
    AptitudeDemoTrust.setEnabled(walletConfig.demoVerifierTrust)
    DemoReaderWarning.setEnabled(walletConfig.demoVerifierTrust)
    return wallet
}

/**
 * For example, with a ProdEnvironmentConfig demoVerifierTrust is false, and with any other
 * EnvironmentConfig it is true; documents are stored under filesDir/documents.
 */
@Single
fun provideWalletCoreConfig(context: Context, environmentConfig: EnvironmentConfig): WalletConfig = WalletConfig(
    documentsStorageDir = File(context.filesDir, "documents"),
    issuerUrl = environmentConfig.vciIssuerUrl,
    readerTrustCertificates = listOf(R.raw.identite_verifier_ca),
    demoVerifierTrust = environmentConfig !is ProdEnvironmentConfig,
)

/**
 * Delegates to provideWalletCoreConfig, so it holds the same values, but as a separate singleton
 * it builds a separate object.
 */
@Single
fun provideConfigWalletCore(context: Context, environmentConfig: EnvironmentConfig): WalletConfig =
    provideWalletCoreConfig(context, environmentConfig)

@Single
fun provideWalletCoreLogController(logController: LogController): WalletCoreLogController =
    WalletCoreLogControllerImpl(logController)

/**
 * The controller wraps the SecureArea singleton from provideSecureArea.
 */
@Single
fun provideSecureAreaManager(secureArea: SecureArea, prefKeys: PrefKeys): SecureAreaController =
    SecureAreaController(secureArea)

/** Document keys live as files of the app (there is no Android keystore secure area here). */
@Single
fun provideSecureArea(context: Context): SecureArea = SoftwareSecureArea(File(context.filesDir, "secure-area"))

/**
 * Returns the controller itself, so both types resolve to one instance.
 */
@Single
fun provideSecureAreaRepository(secureAreaController: SecureAreaController): SecureAreaRepository = secureAreaController

/**
 * A new controller is built on each injection, but it shares the singleton wallet and secure-area
 * repository.
 */
@Factory
fun provideWalletCoreDocumentsController(
    resourceProvider: ResourceProvider,
    eudiWallet: EudiWallet,
    transactionStorageController: TransactionStorageController,
    bookmarkStorageController: BookmarkStorageController,
    prefKeys: PrefKeys,
    secureAreaRepository: SecureAreaRepository,
): WalletCoreDocumentsController = WalletCoreDocumentsControllerImpl(
    resourceProvider,
    eudiWallet,
    transactionStorageController,
    bookmarkStorageController,
    prefKeys,
    secureAreaRepository,
)
