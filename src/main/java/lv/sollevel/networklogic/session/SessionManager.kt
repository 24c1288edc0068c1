package lv.sollevel.networklogic.session

/**
 * Life-cycle of the backend session.
 */
class SessionManager(private val tokenStorage: TokenStorage)
