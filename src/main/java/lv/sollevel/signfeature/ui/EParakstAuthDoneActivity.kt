package lv.sollevel.signfeature.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import lv.sollevel.corelogic.util.CoreActions

/**
 * Where the eParaksts sign-in returns (BuildConfig.EPARAKSTS_REDIRECT_URI with the sign-in token or
 * an error): hands both to the waiting flow as the EPARAKSTS_AUTH_DONE broadcast and closes, which
 * brings the app's screen back.
 */
class EParakstAuthDoneActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val redirect = intent.data
        sendBroadcast(
            Intent(CoreActions.EPARAKSTS_AUTH_DONE)
                .setPackage(packageName)
                .putExtra(EXTRA_TOKEN, redirect?.getQueryParameter(EXTRA_TOKEN))
                .putExtra(EXTRA_ERROR, redirect?.getQueryParameter(EXTRA_ERROR))
        )
        finish()
    }

    companion object {
        const val EXTRA_TOKEN = "token"
        const val EXTRA_ERROR = "error"
    }
}
