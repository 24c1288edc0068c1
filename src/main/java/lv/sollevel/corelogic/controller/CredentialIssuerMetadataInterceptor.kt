/*
 * An OkHttp interceptor that handles successful responses from one fixed issuer metadata URL: it
 * reads the body, runs it through the controller's filterCredentialIssuerMetadata, and returns a
 * response carrying the resulting text. Responses from other URLs and failed responses pass
 * through unchanged. A warning is logged only when filtering changed the text.
 */
package lv.sollevel.corelogic.controller

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

// Rewrites the France Identité issuer metadata so that it only lists the requested config ids.
internal class CredentialIssuerMetadataInterceptor(
    private val controller: WalletCoreDocumentsControllerImpl,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        if (
            request.url.toString() != "https://api.playground.france-identite.gouv.fr/igrantio/issuer-backend/.well-known/openid-credential-issuer" ||
            !response.isSuccessful
        ) {
            return response
        }

        val originalBody = response.body ?: return response
        val mediaType = originalBody.contentType()
        // string() consumes the one-shot body, so both branches must rebuild the response with a
        // new body, even when the text is unchanged.
        val originalText = originalBody.string()
        val filteredText = controller.filterCredentialIssuerMetadata(originalText)

        return if (filteredText == originalText) {
            response.newBuilder()
                .body(originalText.toResponseBody(mediaType))
                .build()
        } else {
            Log.w(
                controller.issuanceLogTag,
                "Filtering France Identité issuer metadata to requested config ids=${WalletCoreDocumentsControllerImpl.FILTERED_CONFIG_IDS}",
            )
            response.newBuilder()
                .body(filteredText.toResponseBody(mediaType))
                .build()
        }
    }
}
