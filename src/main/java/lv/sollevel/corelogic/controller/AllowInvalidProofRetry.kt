/*
 * Acts as a response-validation hook: a client-error exception is rethrown unless it is a 400 from
 * a credential URL whose body reports invalid_proof with a c_nonce, and then it is only logged.
 */
package lv.sollevel.corelogic.controller

import android.util.Log
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.HttpRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

// Lets an invalid_proof response that carries a c_nonce pass the validator so issuance can retry.
internal suspend fun WalletCoreDocumentsControllerImpl.allowInvalidProofRetry(
    cause: Throwable,
    request: HttpRequest,
) {
    // Any other throwable returns without being rethrown.
    if (cause !is ClientRequestException) {
        return
    }

    val response = cause.response
    val requestUrl = request.url.toString()
    // If the body cannot be read it becomes empty, so the check below fails and the cause is
    // rethrown.
    val body = runCatching { response.bodyAsText() }
        .getOrDefault("")

    // The body match is literal text, so "error":"invalid_proof" written without the space does
    // not count as retryable.
    val isRetryableInvalidProof =
        requestUrl.contains("/credential") &&
            response.status.value == HttpStatusCode.BadRequest.value &&
            body.contains("\"error\": \"invalid_proof\"") &&
            body.contains("\"c_nonce\"")

    if (!isRetryableInvalidProof) {
        throw cause
    }

    Log.w(
        issuanceLogTag,
        "Allowing invalid_proof response through Ktor validator for OpenID4VCI retry path requestUrl=$requestUrl",
    )
}
