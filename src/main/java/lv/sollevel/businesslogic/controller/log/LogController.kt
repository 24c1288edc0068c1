/*
 * Logs to Logcat under one tag made from the app label, flavour and build type. Info messages go
 * only to Logcat. Error texts also become crash-report breadcrumbs, and exceptions become
 * non-fatal crash reports. Messages are passed as lambdas, and each call runs its lambda once.
 */
package lv.sollevel.businesslogic.controller.log

import android.content.Context
import android.util.Log
import lv.sollevel.analyticslogic.provider.CrashlyticsProvider
import lv.sollevel.businesslogic.config.ConfigLogic

/**
 * The app's logger. Errors also go to crash reporting; messages are built only when logged.
 */
interface LogController {
    fun i(message: () -> String)

    fun e(message: () -> String)

    fun e(exception: Throwable)
}

class LogControllerImpl(
    context: Context,
    configLogic: ConfigLogic,
    private val crashlyticsProvider: CrashlyticsProvider,
) : LogController {

    // For example "EDIM Wallet ZZDEMO-DEBUG".
    private val tag = "${context.applicationInfo.loadLabel(context.packageManager)} Wallet " +
        "${configLogic.appFlavor}-${configLogic.appBuildType}"

    override fun i(message: () -> String) {
        Log.i(tag, message())
    }

    /**
     * The lambda runs once, and the same text goes to both Logcat and the crash reporter.
     */
    override fun e(message: () -> String) {
        val text = message()
        Log.e(tag, text)
        crashlyticsProvider.log(text)
    }

    /**
     * Logcat gets the message and stack trace; the throwable itself is recorded as a non-fatal
     * report.
     */
    override fun e(exception: Throwable) {
        Log.e(tag, exception.message, exception)
        crashlyticsProvider.recordException(exception)
    }
}
