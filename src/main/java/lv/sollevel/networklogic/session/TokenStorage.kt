package lv.sollevel.networklogic.session

import lv.sollevel.businesslogic.controller.PrefsController

/**
 * Holds the backend session token.
 */
class TokenStorage(private val prefsController: PrefsController) {

    fun getToken(): String? = prefsController.getString(SESSION_TOKEN, null)

    /** Keeps the token of a session the sign-in opened; null drops it. */
    fun saveToken(token: String?) =
        if (token == null) prefsController.clear(SESSION_TOKEN) else prefsController.setString(SESSION_TOKEN, token)

    private companion object {
        const val SESSION_TOKEN = "session_token"
    }
}
