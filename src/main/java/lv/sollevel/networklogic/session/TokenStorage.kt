package lv.sollevel.networklogic.session

import lv.sollevel.businesslogic.controller.PrefsController

/**
 * Holds the backend session token.
 */
class TokenStorage(private val prefsController: PrefsController) {

    fun getToken(): String? = prefsController.getString(SESSION_TOKEN, null)

    private companion object {
        const val SESSION_TOKEN = "session_token"
    }
}
