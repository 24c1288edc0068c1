package lv.sollevel.networklogic.error

/**
 * Failures of the backend calls that callers tell apart.
 */
sealed class ApiError(message: String) : Exception(message) {
    class UnauthorizedException(message: String) : ApiError(message)
}
