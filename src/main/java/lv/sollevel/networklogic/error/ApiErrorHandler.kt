package lv.sollevel.networklogic.error

import retrofit2.HttpException
import retrofit2.Response

/**
 * Turns a failed response or a thrown exception into the Throwable a Result carries.
 */
class ApiErrorHandler {

    /** An HttpException, so callers can read the status code. */
    fun handleError(response: Response<*>): Throwable = HttpException(response)

    fun handleException(exception: Exception): Throwable = exception
}
