/*
 * Starts issuance from a credential offer URI and pushes the resulting states into a producer
 * channel. The transaction code and offer URI are normalised and runtime client attestation is
 * configured. The manager is then called with a callback that feeds events into the same producer
 * scope, which is kept open afterwards.
 */
package lv.sollevel.corelogic.controller

import android.util.Log
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking

internal class IssueDocumentsByOfferUriBlock(
    private val controller: WalletCoreDocumentsControllerImpl,
    private val offerUri: String,
    private val txCode: String?,
) {
    suspend operator fun invoke(producerScope: ProducerScope<IssueDocumentsPartialState>) {
        // Trims the code and turns an empty result into null. For example, " 1234 " becomes
        // "1234", while "   " becomes null.
        val sanitizedTxCode = txCode?.trim()?.takeIf { it.isNotEmpty() }
        // Only the presence of the code is logged, never its value. The URI is cut to its first
        // 300 characters.
        Log.d(controller.issuanceLogTag, "issueDocumentsByOfferUri start txCode=${if (sanitizedTxCode == null) "<null>" else "<redacted>"} offerUri=${offerUri.take(300)}")
        try {
            controller.configureRuntimeClientAttestation()
            Log.d(controller.issuanceLogTag, "issueDocumentsByOfferUri before manager call")
            val normalizedOfferUri = controller.normalizeOfferUriForLibrary(offerUri)
            if (normalizedOfferUri != offerUri) {
                Log.w(controller.issuanceLogTag, "issueDocumentsByOfferUri normalized raw offer URI for library compatibility")
            }
            if (sanitizedTxCode == null) {
                Log.w(controller.issuanceLogTag, "issueDocumentsByOfferUri txCode missing after trim/null normalization")
            } else {
                Log.d(controller.issuanceLogTag, "issueDocumentsByOfferUri txCode sanitized length=${sanitizedTxCode.length}")
            }
            controller.openId4VciManager.issueDocumentByOfferUri(
                normalizedOfferUri,
                sanitizedTxCode,
                onIssueEvent = controller.issuanceCallback(producerScope),
            )
            Log.d(controller.issuanceLogTag, "issueDocumentsByOfferUri after manager call")
        } catch (t: Throwable) {
            Log.e(controller.issuanceLogTag, "issueDocumentsByOfferUri threw before events", t)
            // Any throwable from setup or from the manager call becomes a Failure state, using its
            // localized message or else the generic error text.
            producerScope.trySendBlocking(
                IssueDocumentsPartialState.Failure(t.localizedMessage ?: controller.documentErrorMessage),
            )
        }
        // Reached on both the normal and failure paths. It suspends until the channel is closed or
        // the collector cancels, so callback events can still arrive.
        producerScope.awaitClose()
    }
}
