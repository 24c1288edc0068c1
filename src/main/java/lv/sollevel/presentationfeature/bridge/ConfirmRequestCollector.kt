/*
 * Turns each state observed for one confirm request's presentation response into bridge actions:
 * authentication prompts, error, success or redirect events sent back for the request, and screen
 * navigation. The collector keeps no state of its own and works entirely through the
 * PresentationBridge and BridgeRequest it was given. Success emits its event, waits 250 ms, cleans
 * up, then navigates. A non-payment redirect navigates first, then waits, cleans up and opens the
 * link externally. A payment redirect hands over to the bridge's payment flow without cleaning up
 * here.
 */
package lv.sollevel.presentationfeature.bridge

import android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

import lv.sollevel.presentationfeature.interactor.PresentationLoadingObserveResponsePartialState
import lv.sollevel.uilogic.navigation.CommonScreens
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.uilogic.navigation.generateComposableNavigationLink
import lv.sollevel.webbridge.core.BridgeRequest

/**
 * Collects the presentation response states observed for a confirm request
 * in [PresentationBridge.handleConfirmRequest].
 */
internal class ConfirmRequestCollector(
    private val bridge: PresentationBridge,
    private val request: BridgeRequest
) : FlowCollector<PresentationLoadingObserveResponsePartialState> {

    override suspend fun emit(value: PresentationLoadingObserveResponsePartialState) {
        when (value) {
            is PresentationLoadingObserveResponsePartialState.UserAuthenticationRequired -> {
                if (bridge.enableVerbosePresentationLogs) {
                    Log.i(bridge.logTag, "observeResponse -> UserAuthenticationRequired count=${value.authenticationData.size}")
                }
                // The authentication data list is passed on whole, with the third argument set to
                // true for this confirm path.
                bridge.handleUserAuthentication(request, value.authenticationData, true)
            }

            is PresentationLoadingObserveResponsePartialState.RequestReadyToBeSent -> {
                Log.i(bridge.logTag, "observeResponse -> RequestReadyToBeSent")

                // Only logs: the confirmation WebScreen is left in place and nothing is emitted,
                // so the flow's next state decides what follows.
                Log.i(bridge.logTag, "RequestReadyToBeSent: retaining confirmation WebScreen")
            }

            is PresentationLoadingObserveResponsePartialState.Failure -> {
                // The error is normalized once, so the logged text and the emitted event carry the
                // same value.
                val normalizedError = bridge.normalizePresentationError(value.error)
                Log.e(bridge.logTag, "observeResponse -> Failure: $normalizedError")
                // Failure never calls cleanupPresentation, so the presentation and its current
                // documents stay in place.
                Log.e(bridge.logTag, "observeResponse -> Failure keeping presentation scope alive currentDocs=${bridge.currentDocuments.size}")
                bridge.emitPresentationErrorOnce(request, normalizedError)
            }

            is PresentationLoadingObserveResponsePartialState.Success -> {
                Log.i(bridge.logTag, "observeResponse -> Success")
                // Read before the cleanup forgets the presentation's config.
                val successRoute = bridge.proximitySuccessRoute()
                bridge.emitPresentationSuccessOnce(request)
                // Short pause before cleaning up the presentation
                delay(250)
                bridge.cleanupPresentation()
                // If proximitySuccessRoute returned null, cleanup still runs but no navigation
                // follows.
                successRoute?.let { bridge.navigationService.navigate(NavigationCommand.ToNative(it)) }
            }

            is PresentationLoadingObserveResponsePartialState.Redirect -> {
                Log.i(bridge.logTag, "observeResponse -> Redirect uri=${value.uri}")
                val redirectUri = value.uri.toString()
                val isPaymentRedirect = redirectUri.contains("/complete/")

                // Send redirect event first
                bridge.emitPresentationRedirectOnce(request, redirectUri)

                // For payment flows, show a loading screen and hand over to the payment flow
                if (isPaymentRedirect) {
                    val paymentStatusUri = redirectUri.replace("/complete/", "/status/")

                    // Navigate to payment loading screen in wallet UI
                    bridge.navigationService.navigate(NavigationCommand.ToWeb("payment-done/loading"))

                    bridge.handlePaymentFlow(paymentStatusUri, redirectUri)
                } else {
                    // For non-payment flows, navigate to native success screen
                    val successRoute = CommonScreens.Success.generateComposableNavigationLink(
                        bridge.getPresentationSuccessScreenArguments()
                    )
                    // The success screen arguments are read before cleanupPresentation runs below.
                    bridge.navigationService.navigate(NavigationCommand.ToNative(successRoute))

                    // Short pause before cleaning up the presentation
                    delay(250)
                    bridge.cleanupPresentation()

                    // Then open the redirect target externally
                    bridge.navigationService.navigate(NavigationCommand.ToExternal(redirectUri))
                }
            }
        }
    }
}
