package lv.sollevel.presentationfeature.interactor

import kotlinx.coroutines.delay
import lv.sollevel.networklogic.api.payment.PaymentApiClient

/** Follows a payment made in a presentation until its status is final. */
class PaymentPresentationInteractor(private val paymentApiClient: PaymentApiClient) {

    /** The final status ("PAID" or "FAILED") at statusUri, polled while it is pending; "FAILED" when polling gives up. */
    suspend fun awaitPaymentStatus(statusUri: String, attempts: Int = 20, intervalMillis: Long = 500): String {
        repeat(attempts) {
            val status = runCatching { paymentApiClient.getPaymentStatus(statusUri) }.getOrDefault(PENDING)
            if (status != PENDING) return status
            delay(intervalMillis)
        }
        return FAILED
    }

    companion object {
        const val PENDING = "PENDING"
        const val FAILED = "FAILED"
    }
}
