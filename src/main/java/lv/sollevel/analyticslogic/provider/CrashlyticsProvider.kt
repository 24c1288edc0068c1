package lv.sollevel.analyticslogic.provider

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Crash reporting: messages become breadcrumbs of the next report, exceptions non-fatal reports.
 */
class CrashlyticsProvider {

    fun log(message: String) = FirebaseCrashlytics.getInstance().log(message)

    fun recordException(exception: Throwable) = FirebaseCrashlytics.getInstance().recordException(exception)
}
