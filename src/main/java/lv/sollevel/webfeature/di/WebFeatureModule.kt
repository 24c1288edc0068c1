/*
 * Koin module of the web feature. It builds one BridgeProvider whose list holds the issuance,
 * documents and presentation bridges, each made from the interactors and controllers it needs. It
 * also builds one WebViewModel, which joins the WebView to the web bridge, the onboarding bridge
 * and the bridge registry. The same WebNavigationService goes into all three bridges and into the
 * view model, so a navigation command that any bridge gives arrives on the flow the web screen
 * collects. Both providers are singles: Koin builds each one on its first lookup and returns that
 * same instance afterwards.
 */
package lv.sollevel.webfeature.di

import lv.sollevel.authlogic.service.AuthService
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.commonfeature.features.auth.DeviceAuthenticationInteractor
import lv.sollevel.commonfeature.features.biometric.BiometricInteractor
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingBridge
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingCoordinator
import lv.sollevel.commonfeature.features.user.onboarding.OnboardingInteractor
import lv.sollevel.commonfeature.features.wallet.WalletInteractor
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.dashboard.interactor.DashboardInteractor
import lv.sollevel.issuancefeature.ui.IssuanceBridge
import lv.sollevel.issuancefeature.ui.document.add.AddDocumentInteractor
import lv.sollevel.issuancefeature.ui.document.details.DocumentDetailsInteractor
import lv.sollevel.issuancefeature.ui.document.offer.DocumentOfferInteractor
import lv.sollevel.issuancefeature.ui.success.SuccessInteractor
import lv.sollevel.presentationfeature.bridge.PresentationBridge
import lv.sollevel.presentationfeature.interactor.PaymentPresentationInteractor
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.signfeature.interactor.EParakstIdentitiesInteractor
import lv.sollevel.signfeature.interactor.SignDocumentInteractor
import lv.sollevel.signfeature.util.FilePickerHelper
import lv.sollevel.transactionsfeature.ui.TransactionsInteractor
import lv.sollevel.uilogic.serializer.UiSerializer
import lv.sollevel.webbridge.registry.BridgeProvider
import lv.sollevel.webfeature.bridge.DocumentsBridge
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.webbridge.WebBridge
import lv.sollevel.webbridge.config.WebViewConfig
import lv.sollevel.webbridge.registry.BridgeRegistry
import lv.sollevel.webfeature.ui.WebViewModel
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single

@ComponentScan(
    value = ["lv.sollevel.webfeature"]
)
@Module
class WebFeatureModule {

    /** The feature bridges of the web front end, built from the features' interactors. */
    @Single
    fun provideBridgeProvider(
        webNavigationService: WebNavigationService,
        successInteractor: SuccessInteractor,
        resourceProvider: ResourceProvider,
        onboardingInteractor: OnboardingInteractor,
        dashboardInteractor: DashboardInteractor,
        documentDetailsInteractor: DocumentDetailsInteractor,
        addDocumentInteractor: AddDocumentInteractor,
        uiSerializer: UiSerializer,
        biometricInteractor: BiometricInteractor,
        documentOfferInteractor: DocumentOfferInteractor,
        walletCoreDocumentsController: WalletCoreDocumentsController,
        deviceAuthenticationInteractor: DeviceAuthenticationInteractor,
        transactionsInteractor: TransactionsInteractor,
        authService: AuthService,
        onboardingCoordinator: OnboardingCoordinator,
        walletInteractor: WalletInteractor,
        prefKeys: PrefKeys,
        signDocumentInteractor: SignDocumentInteractor,
        filePickerHelper: FilePickerHelper,
        eParakstIdentitiesInteractor: EParakstIdentitiesInteractor,
        paymentPresentationInteractor: PaymentPresentationInteractor,
    ): BridgeProvider = object : BridgeProvider {
        // The list is built once, when the provider object is made, in the order issuance,
        // documents, presentation. The onboarding bridge is not one of these three;
        // WebViewModel.attach registers it with the registry itself each time a WebView is
        // attached.
        override val bridges = listOf(
            IssuanceBridge(webNavigationService, addDocumentInteractor, documentOfferInteractor, eParakstIdentitiesInteractor, signDocumentInteractor),
            DocumentsBridge(webNavigationService, dashboardInteractor, documentDetailsInteractor, transactionsInteractor, walletCoreDocumentsController),
            PresentationBridge(webNavigationService, paymentPresentationInteractor, uiSerializer),
        )
    }

    /**
     * As a single, the view model is one instance shared by every lookup. Its pending page and
     * shown flag are therefore shared by the dashboard route and the presentation request route.
     * Its navigation flow is the flow of the same WebNavigationService the bridges are given.
     */
    @Single
    fun provideWebViewModel(
        webBridge: WebBridge,
        onboardingBridge: OnboardingBridge,
        bridgeRegistry: BridgeRegistry,
        webNavigationService: WebNavigationService,
        webViewConfig: WebViewConfig
    ): WebViewModel = WebViewModel(webBridge, onboardingBridge, bridgeRegistry, webNavigationService, webViewConfig)
}
