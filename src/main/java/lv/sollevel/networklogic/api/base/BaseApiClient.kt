package lv.sollevel.networklogic.api.base

import lv.sollevel.networklogic.error.ApiErrorHandler
import retrofit2.Response

/**
 * Runs Retrofit calls and reports their outcome through Result instead of throwing.
 */
abstract class BaseApiClient(private val apiErrorHandler: ApiErrorHandler) {

    @Suppress("UNCHECKED_CAST")
    protected suspend fun <T> handleRequest(block: suspend () -> Response<T>): Result<T> = try {
        val response = block()
        when {
            !response.isSuccessful -> Result.failure(apiErrorHandler.handleError(response))
            // An empty body (such as 204 No Content) is a success only for calls that expect none.
            response.body() == null -> Result.success(Unit as T)
            else -> Result.success(response.body() as T)
        }
    } catch (exception: Exception) {
        Result.failure(apiErrorHandler.handleException(exception))
    }
}
